/*
 * Supports a feedback screen with thin read and write helpers over Compose state, a pill-shaped
 * label, and a JPEG encoder for image uploads. A follow-up reply runs from launchFollowUpSave into
 * followUpSave, which calls ApiClient.replyFeedback and changes the shared open and text states
 * only after that call succeeds. It then awaits the refresh callback.
 */
package com.nb.hicici

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Feedback
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun followUpText(state: MutableState<String>) = state.value

private fun followUpFlag(state: MutableState<Boolean>) = state.value

private fun setFollowUpFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchFollowUpSave(
    scope: CoroutineScope,
    feedback: Feedback,
    text: String,
    token: String,
    onRefresh: suspend () -> Unit,
    followUpOpen: MutableState<Boolean>,
    followUpText: MutableState<String>
) {
    // The request runs in the caller's scope, so cancelling that scope also cancels the reply and
    // any refresh still pending.
    scope.launch { followUpSave(feedback, text, token, onRefresh, followUpOpen, followUpText) }
}

/** Sends the follow-up; only on success does the field close and empty and the list refresh. */
private suspend fun followUpSave(
    feedback: Feedback,
    text: String,
    token: String,
    onRefresh: suspend () -> Unit,
    followUpOpen: MutableState<Boolean>,
    followUpText: MutableState<String>
) {
    // runCatching swallows a failed reply, so the field stays open with the user's text. The
    // server gets the trimmed text, while the field is reset to empty.
    runCatching { ApiClient.replyFeedback(feedback.id, text.trim(), token) }.onSuccess {
        setFollowUpFlag(followUpOpen, false); setStateString(followUpText, ""); onRefresh()
    }
}

@Composable
private fun Chip(text: String, bg: Color, fg: Color) {
    // Clipping before the background gives the fill its rounded pill shape. The padding then
    // insets the text inside it.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Scales the bitmap down to at most 1280 px on its longer side and encodes it as JPEG at quality 85. */
internal fun Bitmap.toUploadJpeg(): ByteArray {
    val max = maxOf(width, height)
    // With a limit of 1280, a 4000×3000 bitmap gives a ratio of 0.32 and becomes 1280×960. Smaller
    // images are compressed unscaled.
    val scaled = if (max > UPLOAD_MAX_SIDE) {
        val ratio = UPLOAD_MAX_SIDE.toFloat() / max
        // toInt truncates, so the shorter side can lose a fraction of a pixel.
        val w = (width * ratio).toInt()
        val h = (height * ratio).toInt()
        Bitmap.createScaledBitmap(this, w, h, true)
    } else this
    return ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}

private fun setStateString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFeedbackList(state: MutableState<List<Feedback>>, value: List<Feedback>) {
    state.value = value
}
