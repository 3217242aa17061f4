package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import kotlinx.coroutines.CoroutineScope

fun onLoadMore(
    session: Session,
    scope: CoroutineScope,
    reachedEnd: MutableState<Boolean>,
    tasks: MutableState<List<GenerationTask>>,
) {
    // Forwards to loadMoreTasks; error and loading state are not passed along.
    loadMoreTasks(session, scope, reachedEnd, tasks)
}
