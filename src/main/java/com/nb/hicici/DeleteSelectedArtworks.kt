/*
 * Deletes the selected artworks on the server. On success it trims the local list, total and
 * selection, and on failure it records the error.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session

suspend fun deleteSelectedArtworks(
    session: Session,
    selected: MutableState<Set<ArtworkItem>>,
    artworks: MutableState<List<ArtworkItem>>,
    artworkTotal: MutableState<Int>,
    selecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    tasks: MutableState<List<GenerationTask>>,
    tasksReachedEnd: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    loading: MutableState<Boolean>
) {
    val token = session.token ?: return
    // Keys are taken before the call, so the filter afterwards matches exactly the items that were
    // sent.
    val keys = selected.value.map { it.key }.toSet()
    runCatching {
        ApiClient.deleteArtworks(selected.value.toList(), token)
    }.onSuccess {
        artworks.value = artworks.value.filterNot { it.key in keys }
        // Clamped at zero, e.g. a total of 2 with 3 deleted keys gives 0, not -1.
        artworkTotal.value = (artworkTotal.value - keys.size).coerceAtLeast(0)
        selected.value = emptySet()
        selecting.value = false
    }.onFailure {
        errorMessage.value = it.message ?: "删除失败"
    }
    // Runs after both success and failure, so the local edits above are followed by a full reload
    // of tasks, albums and artworks.
    reload(session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
}
