/*
 * Gives every grid item the same content type, null, so the grid treats all cells as one kind.
 */
package com.nb.hicici

import com.nb.hicici.net.ArtworkItem

/** contentType：所有项都是同一类型（null）。 */
internal class ArtworkItemContentType(
    private val items: List<ArtworkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
