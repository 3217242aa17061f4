/*
 * Draws one square grid cell with rounded corners and a white background, showing the image at
 * urls[index]. Tapping the cell writes index into viewing, a state holder shared with the caller.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

internal class AlbumGridItemContent(
    private val viewing: MutableState<Int?>,
    private val urls: List<String>,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .clickable(onClick = remember(index) { { viewing.value = index } }),
        ) {
            // Fit inside the 6 dp padding keeps the whole image visible; for example, a 2:1 image
            // shows empty bands above and below.
            RemoteImage(
                urls[index],
                Modifier.fillMaxSize(),
                ContentScale.Fit,
                PaddingValues(6.dp),
            )
        }
    }
}
