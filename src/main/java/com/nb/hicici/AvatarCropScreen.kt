/*
 * Shows a chosen bitmap whole and lets the user accept or cancel its centred square as an avatar.
 * The image is fitted into the upper area. A Canvas on top repeats the Fit scaling to dim
 * everything outside the largest centred square and to outline it. Confirming cuts that same
 * square from the source pixels with squareJpeg and hands the JPEG bytes to onConfirm. There is no
 * dragging or zooming, so the outlined square and the cropped square match.
 */
package com.nb.hicici

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream

/**
 * 头像裁剪：整张显示所选图片，框出居中的正方形；确认后把这块正方形压成 JPEG 交给 [onConfirm]。
 */
@Composable
fun AvatarCropScreen(
    source: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (ByteArray) -> Unit,
) {
    // System back cancels, the same as the cancel button.
    BackHandler(onBack = onCancel)
    // Converted once per source bitmap, not on every recomposition.
    val image = remember(source) { source.asImageBitmap() }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // Dims what lies outside the centre square of the fitted image and outlines the square.
            Canvas(Modifier.fillMaxSize()) {
                // This is the scale ContentScale.Fit applies. Example: a 1000x500 bitmap in a
                // 400x600 canvas scales by min(0.4, 1.2) = 0.4. That gives side 500 × 0.4 = 200,
                // left (400 − 200) / 2 = 100 and top (600 − 200) / 2 = 200.
                val scale = minOf(size.width / source.width, size.height / source.height)
                val side = minOf(source.width, source.height) * scale
                val left = (size.width - side) / 2
                val top = (size.height - side) / 2
                val dim = Color.Black.copy(alpha = 0.55f)
                // The four bands (above, below, left, right) surround the square without
                // overlapping, so the dimming is even everywhere.
                drawRect(dim, Offset.Zero, Size(size.width, top))
                drawRect(dim, Offset(0f, top + side), Size(size.width, size.height - top - side))
                drawRect(dim, Offset(0f, top), Size(left, side))
                drawRect(dim, Offset(left + side, top), Size(size.width - left - side, side))
                drawRect(Color.White, Offset(left, top), Size(side, side), style = Stroke(2.dp.toPx()))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(onClick = onCancel) { Text("取消", color = Color.White, fontSize = 16.sp) }
            // Cropping and encoding run on the click, on the main thread, using the
            // full-resolution source.
            TextButton(onClick = { onConfirm(squareJpeg(source)) }) {
                Text("确定", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The centre square of [bitmap] as JPEG bytes. */
private fun squareJpeg(bitmap: Bitmap): ByteArray {
    val side = minOf(bitmap.width, bitmap.height)
    // The offsets centre the square. Example: a 1200x800 bitmap gives side 800 at x = 200, y = 0.
    val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    return ByteArrayOutputStream().use { out ->
        square.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}
