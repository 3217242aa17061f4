/*
 * Creates an album on the server and puts it first in the shared album list; failures become an
 * error message instead of being thrown.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

suspend fun createNewAlbum(
    session: Session,
    name: String,
    albums: MutableState<List<Album>>,
    errorMessage: MutableState<String?>
) {
    // With no token nothing is sent and no error is shown.
    val token = session.token ?: return
    runCatching {
        ApiClient.createAlbum(name, token)
    }.onSuccess {
        albums.value = listOf(it) + albums.value
    }.onFailure {
        errorMessage.value = it.message ?: "新建专辑失败"
    }
}
