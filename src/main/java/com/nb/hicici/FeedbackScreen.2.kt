package com.nb.hicici

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmOnSurfaceVariant as mmOnSurfaceVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readString1(state: MutableState<String>): String = state.value
private fun readBoolean11(state: MutableState<Boolean>): Boolean = state.value
internal fun setBoolean12(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBoolean14(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolean15(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFeedbackList17(state: MutableState<List<Feedback>>): List<Feedback> = state.value

private fun readString20(state: MutableState<String>): String = state.value

internal fun readString7(state: MutableState<String>): String = state.value
private fun readBoolean23(state: MutableState<Boolean>): Boolean = state.value
internal fun setBoolean24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readString4(state: MutableState<String>): String = state.value
private fun readBoolean28(state: MutableState<Boolean>): Boolean = state.value

internal fun setBoolean29(state: MutableState<Boolean>, value: Boolean) { state.value = value }

suspend fun reload(
    session: Session,
    loading: MutableState<Boolean>,
    feedbacks: MutableState<List<Feedback>>,
    showLoading: Boolean = true
) {
    // Without a token nothing is fetched and the loading flag is left unchanged.
    val t = session.token ?: return
    if (showLoading) setBoolean15(loading, true)
    // Any failure, including cancellation since runCatching catches every Throwable, becomes an
    // empty list, so a failed request clears the shown feedback.
    val list = runCatching { ApiClient.myFeedback(t) }.getOrDefault(emptyList())
    // Loading is cleared even when showLoading is false, so a silent refresh still ends a spinner
    // started elsewhere.
    setFeedbackList18(feedbacks, list); setBoolean15(loading, false)
}

/**
 * The sending flag is set before the coroutine is launched, so it already reads true when this
 * returns.
 */
private fun submitFromDialog(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    session: Session,
    feedbacks: MutableState<List<Feedback>>,
    message: MutableState<String>
) { setBoolean29(sending, true); scope.launch { send(session, feedbacks, message, sending) } }

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = mmOnSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 10.dp))
}
