package com.nb.hicici

/** Effect body that asks for the next page of tasks via [onLoadMore]. */
suspend fun loadMoreTasks(
    onLoadMore: () -> Unit,
) {
    // This calls onLoadMore exactly once each time the effect runs.
    onLoadMore()
}
