package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Feedback
import com.nb.hicici.ui.theme.MmOnSurface as mmOnSurface
import com.nb.hicici.ui.theme.MmOutlineVariant as mmOutlineVariant
import com.nb.hicici.ui.theme.MmPrimaryContainer as mmPrimaryContainer
import com.nb.hicici.ui.theme.MmSurfaceContainer as mmSurfaceContainer
import kotlinx.coroutines.launch

/**
 * Follow-up input for one feedback; onSend runs only after the reply has been applied.
 */
@Composable
private fun FollowUpField(feedback: Feedback, summary: String, onSend: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // Input and sending state reset whenever a different feedback is shown.
    var text by remember(feedback.id) { mutableStateOf("") }
    var sending by remember(feedback.id) { mutableStateOf(false) }
    // Disables the button while a request is in flight, so one tap sends at most one follow-up;
    // blank input can't be sent.
    val canSend = !sending && text.isNotBlank()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        BasicTextField(
            value = text, onValueChange = { text = it },
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(mmSurfaceContainer).padding(horizontal = 14.dp, vertical = 10.dp),
            textStyle = LocalTextStyle.current.copy(color = mmOnSurface, fontSize = 13.sp),
            maxLines = 4,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only for truly empty text, not for whitespace.
                    if (text.isEmpty()) Text("继续补充…", color = mmOutlineVariant, fontSize = 13.sp)
                    inner()
                }
            },
        )
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (canSend) mmPrimaryContainer else mmOutlineVariant)
                .clickable(enabled = canSend) {
                    // Runs in the composition's scope, so leaving the screen cancels the request.
                    scope.launch {
                        sending = true
                        runCatching {
                            // Sends trimmed text; canSend already rules out an all-whitespace
                            // message.
                            val res = Api.followupFeedback(feedback.id, text.trim(), summary, feedback.repoFullname)
                            Api.applyFollowup(feedback.id, res)
                            // Cleared only after both calls succeed, and before onSend runs.
                            text = ""
                            onSend()
                        }.onFailure { android.util.Log.e("FollowUp", "follow-up failed", it) }
                        // Reached after success and after a logged failure alike, so the button
                        // always re-enables; on failure the typed text stays for a retry.
                        sending = false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (sending) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(Icons.Filled.Send, null, Modifier.size(16.dp), tint = Color.White)
        }
    }
}
