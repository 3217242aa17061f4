/*
 * Deletes each selected album through ApiClient one at a time and drops each success from the
 * local list and total. It then clears the selection, leaves management mode, reports failures and
 * notifies the caller.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

class DeleteSelectedAlbums(
    private val session: Session,
    private val onAlbumsChanged: () -> Unit,
    private val selected: MutableState<Set<String>>,
    private val albums: MutableState<List<Album>>,
    private val total: MutableState<Int>,
    private val managing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    suspend fun run() {
        // Without a token it returns before any state changes, so selection and mode stay as they
        // were.
        val token = session.token ?: return
        var failed = 0
        selected.value.forEach { albumId ->
            runCatching { ApiClient.deleteAlbum(albumId, token) }
                .onSuccess {
                    albums.value = albums.value.filterNot { it.id == albumId }
                    // Lowered per success and floored at zero: with total 1 and two successes it
                    // ends at 0, not -1.
                    total.value = (total.value - 1).coerceAtLeast(0)
                }
                .onFailure { failed++ }
        }
        // The selection is cleared even when some deletes failed, since failures are only counted,
        // not kept.
        selected.value = emptySet()
        managing.value = false
        if (failed > 0) errorMessage.value = "有 $failed 个专辑删除失败，请稍后重试"
        onAlbumsChanged()
    }
}
