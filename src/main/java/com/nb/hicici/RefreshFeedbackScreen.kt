/*
 * Handles a pull-to-refresh of the feedback screen by reloading the history with surfaceError =
 * false, then clearing the refreshing flag.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.Session

internal suspend fun refreshFeedbackScreen(
    session: Session,
    loadingHistory: MutableState<Boolean>,
    history: MutableState<List<Feedback>>,
    refreshing: MutableState<Boolean>,
) {
    reloadFeedbacks(session, loadingHistory, history, surfaceError = false)
    // Cleared only after the reload returns, so the indicator covers the whole fetch.
    setRefreshing(refreshing, false)
}

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
