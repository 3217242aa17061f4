/*
 * Reloads the feedback history after a submission, leaving surfaceError at its default, unlike the
 * refresh path, which passes false.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.Session

internal suspend fun reloadAfterSubmit(
    session: Session,
    loadingHistory: MutableState<Boolean>,
    history: MutableState<List<Feedback>>,
) {
    reloadFeedbacks(session, loadingHistory, history)
}
