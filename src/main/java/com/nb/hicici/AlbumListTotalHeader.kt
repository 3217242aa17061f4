/*
 * Shows the album count above the grid as a small semibold label. It reads total as state, so the
 * text recomposes whenever the count changes.
 */
package com.nb.hicici

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.ui.theme.MmOnSurfaceVariant

@Composable
fun LazyGridItemScope.TotalCountHeader(total: MutableState<Int>) {
    // Only the value is read here; the header never writes total.
    Text(
        text = "共 ${total.value} 个专辑",
        modifier = Modifier.padding(bottom = 4.dp),
        color = MmOnSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
