/*
 * Reads a picked image's bytes off the main thread, checks that they decode as an image, then
 * writes either the bytes or a failure into the caller's Compose state.
 */
package com.nb.hicici

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImage(
    context: Context,
    picked: Uri,
    uri: MutableState<Uri?>,
    error: MutableState<String>,
    fileBytes: MutableState<ByteArray?>,
) {
    val bytes = withContext(Dispatchers.IO) { loadPickedBytes(context, picked) }
    // Short-circuits on null, so the decode check only runs on bytes that were actually read.
    val ok = bytes != null && withContext(Dispatchers.IO) { isDecodable(bytes) }
    if (bytes == null || !ok) {
        setUri(uri, null)
        setError(error, "图片读取失败，请换一张")
        return
    }
    // Success writes only fileBytes, so uri and error keep whatever values they already held.
    setFileBytes(fileBytes, bytes)
}

private fun setUri(state: MutableState<Uri?>, value: Uri?) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun setFileBytes(state: MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
