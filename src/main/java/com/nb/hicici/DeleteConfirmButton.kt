package com.nb.hicici

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.GenerationTask
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setPendingDelete(state: MutableState<GenerationTask?>, value: GenerationTask?) { state.value = value }

/** Confirm button of the delete dialog: clears the pending delete and launches the
 *  delete flow ([deleteTaskAndReload]) for [task]. */
class DeleteConfirmButton(
    private val scope: CoroutineScope,
    private val session: Session,
    private val task: GenerationTask,
    private val pendingDelete: MutableState<GenerationTask?>,
    private val errorMessage: MutableState<String?>,
    private val tasks: MutableState<List<GenerationTask>>,
    private val tasksReachedEnd: MutableState<Boolean>,
    private val albums: MutableState<List<Album>>,
    private val artworks: MutableState<List<ArtworkItem>>,
    private val artworkTotal: MutableState<Int>,
    private val loading: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clearing happens synchronously in the click, while deleteTaskAndReload runs later in scope
        // without blocking the click.
        TextButton(
            onClick = {
                setPendingDelete(pendingDelete, null)
                scope.launch {
                    // The pending delete is cleared before the launch, and the task was captured
                    // when this button was built, so the delete still targets it after
                    // pendingDelete is null.
                    deleteTaskAndReload(session, task, errorMessage, tasks, tasksReachedEnd, albums, artworks, artworkTotal, loading)
                }
            },
            content = { Text("删除", color = MmError) },
        )
    }
}
