/*
 * Shows one album as a header, a status message line and a pull-to-refresh image area, with a
 * full-screen image viewer and a WeChat publishing screen drawn on top when opened. Each piece of
 * state lives in a remembered MutableState holder. The holders themselves, not their values, go to
 * AlbumDetailHeaderContent, AlbumDetailContent and refreshAlbum, so those can change what this
 * screen shows. Saving first passes through the album permission request and then runs in this
 * composition's coroutine scope.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmPrimary
import kotlinx.coroutines.launch

@Composable
fun AlbumDetailScreen(
    album: Album,
    session: Session,
    onBack: () -> Unit
) {
    // Keyed on album.id, so opening a different album starts again from the passed album, while
    // refreshAlbum can replace the copy through currentState.
    val currentState = remember(album.id) { mutableStateOf(album) }
    val current by currentState
    // Rebuilt only when current changes; each item path becomes an absolute URL via
    // ApiClient.absolute, in item order.
    val images = remember(current) { current.items.map { ApiClient.absolute(it.path) } }
    // Index into images of the picture shown in the viewer; null keeps the viewer closed.
    val previewState = remember { mutableStateOf<Int?>(null) }
    var preview by previewState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val exportingState = remember { mutableStateOf(false) }
    val exporting by exportingState
    val wechatModeState = remember { mutableStateOf(false) }
    var wechatMode by wechatModeState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When permission is refused, the reason appears in the message line in the error colour.
    val savePermission = rememberAlbumPermission { reason ->
        isError = true
        message = reason
    }

    fun saveAll() {
        savePermission {
            scope.launch {
                saving = true
                // The old message is cleared before saving, and the finally block resets saving
                // whether the save succeeds or throws.
                message = null
                try {
                    val savedCount = SaveGallery.saveImages(context, images)
                    isError = false
                    message = "已保存 $savedCount 张"
                } catch (t: Throwable) {
                    isError = true
                    message = t.message ?: "保存失败"
                } finally {
                    saving = false
                }
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MmBackground)
        ) {
            PageHeader {
                // State holders are passed so the header's actions update this screen's message
                // and progress flags.
                AlbumDetailHeaderContent(onBack, images, savePermission, scope, context, currentState, savingState, exportingState, isErrorState, messageState).Content(this)
            }
            message?.let {
                Text(
                    it,
                    Modifier.padding(start = 16.dp, top = 12.dp),
                    color = if (isError) MmError else MmPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // refreshing is set before the coroutine starts so the indicator shows at once;
            // refreshAlbum receives the holder for it.
            SparkleRefresh(
                refreshing = refreshing,
                onRefresh = {
                    refreshing = true
                    scope.launch { refreshAlbum(session, currentState, refreshingState) }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                AlbumDetailContent(images, session, scope, currentState, context, exportingState, savingState, wechatModeState, messageState, isErrorState, previewState)()
            }
        }
        // Drawn after the Column inside the Box, so the viewer covers the page.
        preview?.let {
            ImageViewer(images, it, onDismiss = { preview = null })
        }
        // Drawn last, above the viewer; its back action only clears the flag.
        if (wechatMode) {
            WeChatPublishScreen(
                album = current,
                session = session,
                onBack = { wechatMode = false }
            )
        }
    }
}
