/*
 * Wraps a full reload in the refreshing flag, so a pull-to-refresh indicator stays visible while
 * reload fills the shared task, album and artwork states.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Pull-to-refresh content: sets the refreshing flag, reloads everything from the server
 *  and clears the flag when done. */
suspend fun refreshTasks(
    refreshing: MutableState<Boolean>,
    session: Session,
    tasks: MutableState<List<GenerationTask>>,
    tasksReachedEnd: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    artworks: MutableState<List<ArtworkItem>>,
    artworkTotal: MutableState<Int>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Set before reload so the flag is already true during reload's suspension.
    setRefreshing(refreshing, true)
    reload(session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
    // Runs only after reload returns.
    setRefreshing(refreshing, false)
}
