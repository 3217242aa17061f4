/*
 * Reloads the albums and the total through reload, then clears the refreshing flag only after that
 * suspend call returns.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.Session

suspend fun refreshAlbums(
    session: Session,
    albums: MutableState<List<Album>>,
    total: MutableState<Int>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    reload(session, albums, total, errorMessage, loading)
    refreshing.value = false
}
