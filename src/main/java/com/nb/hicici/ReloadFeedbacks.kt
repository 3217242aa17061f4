package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.Session

/**
 * Loads the user's feedback into [history]. A failure keeps the shown history; it is rethrown to
 * the caller unless [surfaceError] is false. The loading flag is cleared on every path.
 */
internal suspend fun reloadFeedbacks(
    session: Session,
    loadingHistory: MutableState<Boolean>,
    history: MutableState<List<Feedback>>,
    surfaceError: Boolean = true,
) {
    val token = session.token ?: return setLoadingHistory(loadingHistory, false)
    setLoadingHistory(loadingHistory, true)
    try {
        setHistory(history, ApiClient.myFeedback(token))
    } catch (e: Exception) {
        if (surfaceError) throw e
    } finally {
        setLoadingHistory(loadingHistory, false)
    }
}

private fun setLoadingHistory(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setHistory(state: MutableState<List<Feedback>>, value: List<Feedback>) { state.value = value }
