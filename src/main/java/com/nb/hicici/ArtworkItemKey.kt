/*
 * Adapts a key function over index and item into the grid's index-only key lambda by looking up
 * items[index].
 */
package com.nb.hicici

import com.nb.hicici.net.ArtworkItem

/** 表情宫格每项的 key。 */
internal class ArtworkItemKey(
    private val key: (Int, ArtworkItem) -> Any,
    private val items: List<ArtworkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
