package com.nb.hicici

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.nb.hicici.net.ArtworkItem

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
) : @Composable LazyGridItemScope.(Int) -> Unit {

    // 滑到尾部就预取下一页。
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // This fires within the last six loaded artworks; with 40 loaded, indexes 34 and up
        // trigger a load.
        if (index >= artworks.size - 6) {
            // Keyed on artworks.size, so it runs once per page size, and again only after a new
            // page grows the list.
            LaunchedEffect(artworks.size) { onLoadMore() }
        }
        ArtworkCell(
            fileUrl = urlOf(item),
            selectionMode = selecting,
            selected = item in selected,
            onClick = { if (selecting) onToggle(item) else onViewArtwork(index) },
        )
    }
}
