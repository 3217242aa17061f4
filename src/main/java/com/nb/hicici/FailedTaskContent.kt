package com.nb.hicici

import androidx.compose.runtime.Composable
import com.nb.hicici.net.GenerationTask

/** A failed task card with a retry action; marked as retrying while its id is in [retrying]. */
class FailedTaskContent(
    private val task: GenerationTask,
    private val retrying: Set<String>,
    private val onRetry: (GenerationTask) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The retrying state is read from the set captured at construction, keyed by task id.
        FailedTaskCard(task, retrying.contains(task.id)) { onRetry(task) }
    }
}
