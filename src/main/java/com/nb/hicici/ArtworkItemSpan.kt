/*
 * Adapts a span function that takes scope, index and item into the grid's span lambda by looking
 * up items[index]. An index outside items throws.
 */
package com.nb.hicici

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.nb.hicici.net.ArtworkItem

/** 按项交给 span 计算跨列数。 */
internal class ArtworkItemSpan(
    private val span: (LazyGridItemSpanScope, Int, ArtworkItem) -> GridItemSpan,
    private val items: List<ArtworkItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
