/*
 * Deletes one generation task by its id and records any failure as an error message. Then it
 * reloads tasks, albums and artworks whatever the outcome.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session

suspend fun deleteTaskAndReload(
    session: Session,
    task: GenerationTask,
    errorMessage: MutableState<String?>,
    tasks: MutableState<List<GenerationTask>>,
    tasksReachedEnd: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    artworks: MutableState<List<ArtworkItem>>,
    artworkTotal: MutableState<Int>,
    loading: MutableState<Boolean>
) {
    // Without a session token it returns before either deleting or reloading.
    val token = session.token ?: return
    runCatching { ApiClient.deleteTask(task.id, token) }.onFailure { errorMessage.value = it.message ?: "删除失败" }
    // No local list is edited before this, so the reload is the only refresh of tasks here.
    reload(session, tasks, tasksReachedEnd, albums, artworks, artworkTotal, errorMessage, loading)
}
