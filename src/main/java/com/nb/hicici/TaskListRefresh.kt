/*
 * Reloads the task list through reloadTasks, which receives tasks, reachedEnd, error and loading;
 * the refreshing flag is cleared only after that call returns.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session

suspend fun refreshTaskList(
    session: Session,
    tasks: MutableState<List<GenerationTask>>,
    reachedEnd: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    reloadTasks(session, tasks, reachedEnd, error, loading)
    refreshing.value = false
}
