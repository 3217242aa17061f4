/*
 * Reloads the albums with the session token and replaces current with the entry that shares its
 * id, if there is one.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

internal suspend fun refreshAlbum(
    session: Session,
    current: MutableState<Album>,
    refreshing: MutableState<Boolean>,
) {
    session.token?.let { token ->
        runCatching { ApiClient.albums(token) }
            .onSuccess { albums ->
                albums.find { it.id == current.value.id }?.let { current.value = it }
            }
    }
    // Runs whether the token was null, the request failed, or no id matched.
    refreshing.value = false
}
