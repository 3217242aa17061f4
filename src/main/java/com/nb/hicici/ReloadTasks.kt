package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import com.nb.hicici.net.TASK_PAGE_SIZE

/** Appends the next page of tasks (newest first), skipping ones already listed; a short page ends the
 *  list. A failed page leaves the list as it was. */
suspend fun reloadTasks(
    session: Session,
    tasksReachedEnd: MutableState<Boolean>,
    tasks: MutableState<List<GenerationTask>>,
) {
    val token = session.token ?: return
    if (tasksReachedEnd.value) return
    runCatching { ApiClient.tasks(token, limit = TASK_PAGE_SIZE, offset = tasks.value.size, newestFirst = true) }
        .onSuccess { page ->
            val known = tasks.value.map { it.id }.toSet()
            tasks.value = tasks.value + page.filterNot { it.id in known }
            tasksReachedEnd.value = page.size < TASK_PAGE_SIZE
        }
}

/** Loads the first page of tasks again; a failure keeps the list and sets [error]. */
suspend fun reloadTasks(
    session: Session,
    tasks: MutableState<List<GenerationTask>>,
    reachedEnd: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    val token = session.token ?: run {
        loading.value = false
        return
    }
    try {
        tasks.value = ApiClient.tasks(token, limit = TASK_PAGE_SIZE, newestFirst = true)
        reachedEnd.value = tasks.value.size < TASK_PAGE_SIZE
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
    loading.value = false
}
