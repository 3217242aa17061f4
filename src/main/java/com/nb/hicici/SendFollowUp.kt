/*
 * Sends a reply to an existing feedback item. The sending flag is raised for the call's duration,
 * and the trimmed draft goes to ApiClient.replyFeedback. The draft is cleared and onSent invoked
 * only when the call returns without throwing.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback

// 在已有反馈上继续补充
internal suspend fun sendFollowUp(
    item: Feedback,
    token: String,
    onSent: suspend () -> Unit,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
) {
    var isSending by sending
    isSending = true
    try {
        ApiClient.replyFeedback(
            id = item.id,
            content = readDraft(draft).trim(),
            token = token,
        )
        // Skipped whenever replyFeedback throws, because control jumps straight to the catch
        // block.
        writeDraft(draft, "")
        onSent()
    } catch (e: Exception) {
        // 发送失败时保留草稿
    } finally {
        // In finally, so the flag resets whether the send succeeded or failed.
        isSending = false
    }
}

private fun readDraft(state: MutableState<String>) = state.value
private fun writeDraft(state: MutableState<String>, value: String) { state.value = value }
