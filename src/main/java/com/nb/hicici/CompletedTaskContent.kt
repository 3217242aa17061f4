package com.nb.hicici

import androidx.compose.runtime.Composable
import com.nb.hicici.net.GenerationTask

/** A finished task card; [onOpenTask] opens the task. */
class CompletedTaskContent(
    private val task: GenerationTask,
    private val onOpenTask: (String) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The card chooses the id it passes to onOpenTask.
        CompletedTaskCard(task, onOpenTask)
    }
}
