package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.FeedbackMessage
import com.nb.hicici.ui.theme.MmOnSurface as mmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant as mmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmPrimary as mmPrimary
import com.nb.hicici.ui.theme.MmPrimarySoft as mmPrimarySoft
import com.nb.hicici.ui.theme.MmSecondaryContainer as mmSecondaryContainer

// Chat bubble for one feedback message: a row whose spacers push staff replies to the
// start and user messages to the end, with a rounded, tinted box containing the optional
// staff label and the message text.
@Composable
private fun MessageBubble(
    message: FeedbackMessage
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!message.isStaff) {
            // Indents user messages towards the end of the row
            Spacer(modifier = Modifier.width(40.dp))
        }

        // weight(1f) gives the bubble all width left after the single 40dp gap, so it never
        // shrinks to its text: a 360dp row gives a 320dp bubble. Clip comes before background so
        // the tint is rounded, and padding after it so the tint also fills the padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.isStaff) mmPrimarySoft.copy(alpha = 0.5f) else mmSecondaryContainer)
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            if (message.isStaff) {
                Text(
                    text = "官方回复",
                    color = mmPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only drawn with the label, so user bubbles start directly with their text.
                Spacer(modifier = Modifier.height(4.dp))
            }
            Text(
                text = message.content,
                color = if (message.isStaff) mmOnSurfaceVariant else mmOnSurface,
                fontSize = 13.sp
            )
        }
        
        // This is the complement of the earlier check, so each row gets exactly one 40dp gap, on
        // the side away from the sender.
        if (message.isStaff) {
            // Keeps staff replies towards the start of the row
            Spacer(modifier = Modifier.width(40.dp))
        }
    }
}
