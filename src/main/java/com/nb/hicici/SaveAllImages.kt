/*
 * Saves a list of image urls to the gallery and reports through Compose state. saveAll runs the
 * permission gate and then launches the suspend worker in the given scope. The worker raises
 * saving, updates message after each url, sets the summary and error flag, lowers saving, and
 * clears message three seconds later.
 */
package com.nb.hicici

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun saveAllImages(
    urls: List<String>,
    saving: MutableState<Boolean>,
    context: Context,
    isError: MutableState<Boolean>,
    message: MutableState<String?>
) {
    saving.value = true
    var successCount = 0
    var failCount = 0
    // runCatching catches each url's failure, so one bad url never stops the rest.
    urls.forEachIndexed { index, url ->
        val result = runCatching {
            // The name index is 1-based, so the third url gets 3.
            AssetActions.saveImage(context, url, AssetActions.fileNameFor(url, index + 1))
        }
        if (result.isSuccess) successCount++
        if (result.isFailure) failCount++
        isError.value = false
        // Counts finished attempts, e.g. "2 / 5" after two urls.
        message.value = "正在保存 ${successCount + failCount} / ${urls.size}"
    }
    // A partial failure is not flagged as an error; only zero successes is.
    isError.value = successCount == 0
    message.value = if (failCount == 0) {
        "已保存 $successCount 个到相册"
    } else {
        "已保存 $successCount 个，$failCount 个失败"
    }
    saving.value = false
    // saving is already false, so the summary stays visible for three seconds without blocking new
    // saves.
    delay(3000)
    message.value = null
}

/** Saves every url to the gallery once the album permission is held; progress and outcome go to message. */
internal fun saveAll(
    withAlbumPermission: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    urls: List<String>,
    saving: MutableState<Boolean>,
    context: Context,
    isError: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    withAlbumPermission { scope.launch { saveAllImages(urls, saving, context, isError, message) } }
}
