/*
 * Builds an album detail header with the current album's name as a centered title, a back arrow at
 * the start, and either a spinner or a save-all icon at the end. The caller owns all state in
 * MutableState holders. Reading current, saving and exporting here makes the header recompose when
 * they change. The end control appears only when urls is non-empty, and clicking the icon passes
 * saving, isError and message to saveAll.
 */
package com.nb.hicici

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nb.hicici.net.Album
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Every property is fixed for the instance; only the values inside the MutableState holders change
 * between compositions.
 */
internal class AlbumDetailHeaderContent(
    private val onBack: () -> Unit,
    private val urls: List<String>,
    private val withAlbumPermission: (() -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val current: MutableState<Album>,
    private val saving: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val isError: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    fun Content(rowScope: RowScope) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PageHeaderTitle(current.value.name)
            Icon(
                Icons.Filled.ArrowBack,
                "返回",
                Modifier.align(Alignment.CenterStart).size(24.dp).clickable(onClick = onBack),
                tint = MmOnSurface,
            )
            if (urls.isNotEmpty()) {
                // While saving is true the spinner replaces the icon, so a second save cannot
                // start until saving turns false.
                if (saving.value) {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.CenterEnd).size(20.dp),
                        color = MmPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        "保存全部",
                        Modifier.align(Alignment.CenterEnd).size(24.dp).clickable(
                            enabled = !exporting.value,
                            onClick = remember(withAlbumPermission, scope, urls, context) {
                                { saveAll(withAlbumPermission, scope, urls, saving, context, isError, message) }
                            },
                        ),
                        tint = MmPrimary,
                    )
                }
            }
        }
    }
}
