package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun onLoadMore(
    session: Session,
    scope: CoroutineScope,
    reachedEnd: MutableState<Boolean>,
    tasks: MutableState<List<GenerationTask>>,
) {
    // Loads the next page in scope; error and loading state are not passed along.
    scope.launch { reloadTasks(session, reachedEnd, tasks) }
}
