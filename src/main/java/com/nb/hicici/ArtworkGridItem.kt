/*
 * Renders one artwork cell of a lazy grid for each index and also acts as the paging trigger. The
 * grid calls invoke with an index into items. Cells close to the end of artworks request the next
 * page. A tap either toggles selection or opens the viewer, depending on selecting. Selection
 * state arrives read-only through selecting and selected, and changes go out through onToggle, so
 * the caller must rebuild this object for them to show.
 */
package com.nb.hicici

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.ui.theme.MmPrimary

/**
 * 我的表情宫格（选择态 / 普通态共用）。
 */
internal class ArtworkGridItem(
    private val items: List<ArtworkItem>,
    private val artworks: List<ArtworkItem>,
    private val onLoadMore: () -> Unit,
    private val urlOf: (ArtworkItem) -> String,
    private val selecting: Boolean,
    private val selected: Set<ArtworkItem>,
    private val onToggle: (ArtworkItem) -> Unit,
    private val onViewArtwork: (Int) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    // 滑到尾部就预取下一页。
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val item = items[index]
        // The threshold counts from artworks, not items: with 40 artworks, indices 34 and up fire,
        // and with none, every index fires.
        if (index >= artworks.size - 6) {
            // Keyed on artworks.size, the effect runs when the cell enters composition and again
            // after a page grows the list. Every cell in range launches its own effect, so
            // onLoadMore can be called several times for one size.
            LaunchedEffect(artworks.size) { onLoadMore() }
        }
        // The index passed to onViewArtwork is the grid index into items.
        ArtworkCell(
            fileUrl = urlOf(item),
            selectionMode = selecting,
            selected = item in selected,
            onClick = { if (selecting) onToggle(item) else onViewArtwork(index) },
        )
    }
}

/** 表情格：白底方块里 Fit 显示图片；选择态右上角有勾选框，选中时加主色描边。 */
@Composable
private fun ArtworkCell(fileUrl: String, selectionMode: Boolean, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // The border comes after clip and background and uses the same shape, so the 3dp selected
    // outline follows the rounded corners. clickable comes last, so its ripple stays clipped.
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(Color.White)
            .let { m -> if (selected) m.border(3.dp, MmPrimary, shape) else m }
            .clickable(onClick = onClick),
    ) {
        RemoteImage(fileUrl, Modifier.fillMaxSize(), ContentScale.Fit, PaddingValues(6.dp))
        if (selectionMode) {
            // The tick circle appears only in selection mode. It is filled with the primary colour
            // and a white check when selected, and is near-opaque white with a primary ring
            // otherwise.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (selected) MmPrimary else Color.White.copy(alpha = 0.9f))
                    .border(2.dp, MmPrimary, CircleShape),
                contentAlignment = Alignment.Center,
            ) { if (selected) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White) }
        }
    }
}
