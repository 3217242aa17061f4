/*
 * Submits the feedback form. It encodes every attached bitmap, then sends the category, the
 * trimmed content and contact, and the images to ApiClient.submitFeedback. On success it clears
 * the form, marks it submitted and reloads the history; on failure it stores an error message.
 * This function only lowers the submitting flag and never raises it.
 */
package com.nb.hicici

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.Session

// 提交反馈
internal suspend fun submitFeedbackForm(
    images: SnapshotStateList<Bitmap>,
    token: String,
    category: MutableState<String?>,
    content: MutableState<String>,
    contact: MutableState<String>,
    submitted: MutableState<Boolean>,
    session: Session,
    loadingHistory: MutableState<Boolean>,
    history: MutableState<List<Feedback>>,
    errorMessage: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // Encoded before and outside runCatching, so only failures from the API call reach the
    // onFailure branch.
    val uploads = images.map { it.toUploadJpeg() }
    val outcome = runCatching {
        ApiClient.submitFeedback(
            category = readCategory(category),
            content = readContent(content).trim(),
            contact = readContact(contact).trim(),
            images = uploads,
            token = token,
        )
    }
    outcome.onSuccess {
        writeContent(content, "")
        writeContact(contact, "")
        images.clear()
        setSubmitted(submitted, true)
        // onSuccess takes an inline lambda, so this suspend call is allowed here, and the history
        // reload finishes before submitting is lowered.
        reloadAfterSubmit(session, loadingHistory, history)
    }
    outcome.onFailure {
        // An exception without a message falls back to the fixed "提交失败" text.
        setErrorMessage(errorMessage, it.message ?: "提交失败")
    }
    setSubmitting(submitting, false)
}

// With no category chosen, "other" is sent (the category Feedback.from falls back to).
private fun readCategory(state: MutableState<String?>): String = state.value ?: "other"
private fun readContent(state: MutableState<String>) = state.value
private fun readContact(state: MutableState<String>) = state.value
private fun writeContent(state: MutableState<String>, value: String) { state.value = value }
private fun writeContact(state: MutableState<String>, value: String) { state.value = value }
private fun setSubmitted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
