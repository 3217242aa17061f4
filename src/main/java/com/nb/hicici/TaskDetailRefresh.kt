/*
 * Fetches one task with the session token into Compose state, storing either the task or the
 * failure message; refreshing is cleared on every path.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session

suspend fun loadTaskDetail(
    session: Session,
    taskId: String,
    task: MutableState<GenerationTask?>,
    error: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // With no token nothing is fetched, and task and error keep their current values.
    val token = session.token ?: run {
        refreshing.value = false
        return
    }
    runCatching { ApiClient.task(taskId, token) }
        .onSuccess {
            task.value = it
            error.value = null
        }
        .onFailure { error.value = it.message }
    refreshing.value = false
}
