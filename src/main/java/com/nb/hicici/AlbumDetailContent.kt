/*
 * Shows one album's emoji: a page message when the URL list is empty, otherwise a count header,
 * two pill-shaped action rows and a three-column grid of items. All screen state lives in
 * MutableState holders passed in by the caller, so this class only reads them or flips flags; the
 * caller decides what a flag change leads to. The export row calls exportPack, which runs in the
 * supplied coroutine scope, raises exporting while the server builds a zip, shares the cached file
 * and then reports through message and isError.
 */
package com.nb.hicici

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so an instance can be passed anywhere a composable lambda
 * is expected.
 */
internal class AlbumDetailContent(
    private val urls: List<String>,
    private val session: Session,
    private val scope: CoroutineScope,
    private val current: MutableState<Album>,
    private val context: Context,
    private val exporting: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val publishing: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val isError: MutableState<Boolean>,
    private val viewing: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty list gets a scrollable message instead of a grid, so neither action row appears
        // for an empty album.
        if (urls.isEmpty()) {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                PageMessage(Icons.Filled.Star, "这个专辑还是空的", "在「全部表情」里多选后移动进来")
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(text = "共 ${urls.size} 个表情",
                     modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 12.dp),
                     color = MmOnSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Publishing is blocked while either an export or a save is running, which is the
                // same condition that blocks export below.
                val publishEnabled = !exporting.value && !saving.value
                Row(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(50.dp))
                        .background(MmPrimarySoft)
                        .clickable(enabled = publishEnabled) { publishing.value = true }
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) { Text(text = "微信专辑发布", color = MmPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                val exportEnabled = !exporting.value && !saving.value
                Row(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(50.dp))
                        .background(MmPrimarySoft)
                        .clickable(enabled = exportEnabled) {
                            // A tap only starts work; the exporting flag set inside the coroutine
                            // is what disables this row and shows the spinner on the next
                            // recomposition.
                            exportPack(session, scope, exporting, context, current, message, isError)
                        }
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 16dp spinner and 8dp gap sit before the label only while the export
                    // coroutine is running.
                    if (exporting.value) {
                        CircularProgressIndicator(modifier = Modifier.height(16.dp).width(16.dp), color = MmPrimary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(text = "仅导出表情规格", color = MmPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each cell gets the full URL list, its index and the viewing state, so a
                    // tapped cell can report which position to open.
                    items(urls.size) { i -> with(AlbumGridItemContent(viewing, urls)) { Content(i) } }
                }
            }
        }
    }
}

// Builds the WeChat pack on the server and opens the share sheet for it.
private fun exportPack(
    session: Session,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    context: Context,
    current: MutableState<Album>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
) {
    // With no session token the function returns before launching anything, so exporting and
    // message stay unchanged.
    val token = session.token ?: return
    scope.launch {
        exporting.value = true
        runCatching {
            // Reads current.value.id at this point, so a different album selected meanwhile would
            // change which pack is fetched and named.
            val bytes = ApiClient.wechatPackAlbum(current.value.id, token)
            // take(8) keeps at most eight characters, so id "a1b2c3d4e5" yields
            // "hicici_album_a1b2c3d4_wechat.zip", and a shorter id is used whole.
            val uri = AssetActions.cacheForShare(
                context,
                bytes,
                "hicici_album_${current.value.id.take(8)}_wechat.zip"
            )
            AssetActions.share(context, listOf(uri), "application/zip")
        }.onSuccess {
            // Success clears any earlier message but leaves isError as it was.
            message.value = null
        }.onFailure { t ->
            isError.value = true
            // An exception with no message text falls back to the fixed failure string.
            message.value = t.message ?: "导出失败"
        }
        // Sits after runCatching, so exporting drops back to false after either success or
        // failure, which re-enables both action rows.
        exporting.value = false
    }
}
