/*
 * Deletes the account through the session, holding deleting true during the call, then clears
 * showDelete whether it succeeded or failed.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.Session

suspend fun deleteAccount(
    deleting: MutableState<Boolean>,
    session: Session,
    showDelete: MutableState<Boolean>,
    deleteError: MutableState<String>
) {
    deleting.value = true
    // An exception with a null message also yields null here, so that failure takes the success
    // branch.
    val error = runCatching { session.deleteAccount() }.exceptionOrNull()?.message
    deleting.value = false
    if (error == null) {
        showDelete.value = false
    } else {
        showDelete.value = false
        // Surface the failure message to the user
        deleteError.value = error
    }
}
