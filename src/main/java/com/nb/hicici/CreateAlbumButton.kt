/*
 * Shows the confirm button of a new-album dialog, which hides the dialog and starts creating an
 * album from the typed name.
 */
package com.nb.hicici

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CreateAlbumButton(
    scope: CoroutineScope,
    session: Session,
    newAlbumName: MutableState<String>,
    showNewAlbum: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    errorMessage: MutableState<String?>
) {
    // The trimmed name is read before the field is cleared; the dialog closes even for a blank
    // name, e.g. "  " trims to "" and nothing is sent.
    TextButton(onClick = {
        val name = newAlbumName.value.trim()
        showNewAlbum.value = false
        newAlbumName.value = ""
        if (name.isNotEmpty()) {
            // Runs in the caller's scope so the click returns at once, with results reaching the
            // UI through the passed states.
            scope.launch {
                createNewAlbum(session, name, albums, errorMessage)
            }
        }
    }) {
        Text("创建")
    }
}
