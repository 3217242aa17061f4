package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryBright
import com.nb.hicici.ui.theme.MmPrimarySoft
import com.nb.hicici.ui.theme.MmShadow

/**
 * The app's card: the soft, lavender-tinted shadow and a white surface in [shape] under the content.
 * Callers that paint their own background paint it over the white.
 */
fun Modifier.marshmallowCard(shape: Shape): Modifier =
    shadow(elevation = 10.dp, shape = shape, ambientColor = MmShadow, spotColor = MmShadow)
        .background(Color.White, shape)

/** A white card with the marshmallow shadow; [soft] gives it the pale primary fill instead. */
@Composable
fun MmCard(soft: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    Column(
        Modifier.fillMaxWidth().marshmallowCard(shape).clip(shape)
            .background(if (soft) MmPrimarySoft else Color.White).padding(20.dp),
        content = content,
    )
}

/** The full-width primary action, filled with the primary gradient. */
@Composable
fun MmGradientButton(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    Box(
        Modifier.fillMaxWidth().height(56.dp).marshmallowCard(shape).clip(shape)
            .background(Brush.horizontalGradient(listOf(MmPrimary, MmPrimaryBright)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
