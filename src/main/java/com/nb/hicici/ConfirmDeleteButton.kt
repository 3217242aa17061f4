/*
 * A text button that confirms deletion of the selected albums and runs that deletion in the given
 * coroutine scope.
 */
package com.nb.hicici

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.nb.hicici.net.Album
import com.nb.hicici.net.Session

class ConfirmDeleteButton(
    private val scope: CoroutineScope,
    private val session: Session,
    private val onAlbumsChanged: () -> Unit,
    private val confirming: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val albums: MutableState<List<Album>>,
    private val total: MutableState<Int>,
    private val managing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Clearing confirming before launching closes the prompt at once instead of after every
        // delete request finishes; each click builds a new DeleteSelectedAlbums over the shared
        // state.
        TextButton(onClick = {
            confirming.value = false
            scope.launch {
                DeleteSelectedAlbums(session, onAlbumsChanged, selected, albums, total, managing, errorMessage).run()
            }
        }) { ConfirmButtonLabel() }
    }
}

@Composable
private fun ConfirmButtonLabel() { Text("删除") }
