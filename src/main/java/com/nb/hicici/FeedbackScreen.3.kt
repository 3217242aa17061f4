package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Feedback
import com.nb.hicici.net.FeedbackMessage
import com.nb.hicici.ui.theme.MmOnSecondaryContainer as mmOnSecondaryContainer
import com.nb.hicici.ui.theme.MmOnSurface as mmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant as mmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmOnTertiaryContainer as mmOnTertiaryContainer
import com.nb.hicici.ui.theme.MmOutlineVariant as mmOutlineVariant
import com.nb.hicici.ui.theme.MmSecondaryContainer as mmSecondaryContainer
import com.nb.hicici.ui.theme.MmSurfaceContainer as mmSurfaceContainer
import com.nb.hicici.ui.theme.MmTertiaryContainer as mmTertiaryContainer
import kotlinx.coroutines.launch

@Composable
private fun FeedbackCard(
    fb: Feedback,
    draft: String,
    onSubmit: suspend () -> Unit,
) {
    Column(Modifier.marshmallowCard(RoundedCornerShape(28.dp)).padding(18.dp)) {
        // 顶部：分类 chip + 状态
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip(fb.categoryLabel, mmSecondaryContainer, mmOnSecondaryContainer)
            // Takes up the free width so the status chip sits at the far end.
            Spacer(Modifier.weight(1f))
            if (fb.isResolved) Chip("已处理", mmTertiaryContainer, mmOnTertiaryContainer)
            else Chip("待处理", mmSurfaceContainer, mmOnSurfaceVariant)
        }
        Spacer(Modifier.height(10.dp))
        Text(fb.content, color = mmOnSurface, fontSize = 14.sp)

        // 用户发的图片
        if (fb.imageUrls.isNotEmpty()) {
            // The gap sits inside the check, so no empty space appears when there are no images.
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                fb.imageUrls.forEach { url ->
                    RemoteImage(url, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
                }
            }
        }

        // 对话气泡
        fb.messages.forEach { msg ->
            Spacer(Modifier.height(12.dp))
            MessageBubble(msg)
        }

        // 追问输入
        if (fb.canFollowUp) {
            Spacer(Modifier.height(12.dp))
            FollowUpField(fb, draft, onSubmit)
        }

        Spacer(Modifier.height(10.dp))
        // Keeps at most the first 10 characters; a shorter string is shown whole.
        Text(fb.createdAt.take(10), color = mmOutlineVariant, fontSize = 11.sp)
    }
}

@Composable
private fun MessageBubble(msg: FeedbackMessage) {
    // Only the exact value "admin" counts as an admin reply; any other sender is drawn as the
    // user's own message.
    val fromAdmin = msg.from == "admin"
    // Admin bubbles sit at the start edge and the user's at the end, chat style.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (fromAdmin) Alignment.CenterStart else Alignment.CenterEnd) {
        // At 85% width a bubble always leaves a gap on the opposite side, so the two speakers stay
        // apart.
        Column(
            modifier = Modifier.fillMaxWidth(0.85f)
                .background(
                    if (fromAdmin) mmSecondaryContainer else mmSurfaceContainer,
                    RoundedCornerShape(
                        topStart = 20.dp, topEnd = 20.dp,
                        bottomStart = if (fromAdmin) 8.dp else 20.dp,
                        bottomEnd = if (fromAdmin) 20.dp else 8.dp,
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                if (fromAdmin) "咿咿" else "我",
                color = if (fromAdmin) mmOnSecondaryContainer else mmOnSurfaceVariant,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(msg.content, color = if (fromAdmin) mmOnSecondaryContainer else mmOnSurface, fontSize = 14.sp)
        }
    }
}

@Composable
private fun FollowUpField(fb: Feedback, draft: String, onSubmit: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on draft, so a new draft value from the caller replaces whatever was typed here;
    // otherwise typed text survives recomposition.
    var text by remember(draft) { mutableStateOf(draft) }
    ChatInputBar(
        value = text,
        onValueChange = { text = it },
        placeholder = "继续追问...",
        onSend = { scope.launch { onSubmit() } },
    )
}

@Composable
private fun Chip(text: String, container: Color, content: Color) {
    Text(
        text,
        color = content,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(container, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}
