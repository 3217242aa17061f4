/*
 * Runs a session refresh with a Compose flag held true while it runs; the flag is cleared only
 * after refresh returns normally.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.Session

private fun setStudioRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private suspend fun refreshSession(
    session: Session,
    refreshing: MutableState<Boolean>,
) {
    setStudioRefreshing(refreshing, true)
    session.refresh()
    setStudioRefreshing(refreshing, false)
}
