/*
 * Turns a content type function for elements into one for indexes by looking up items[index].
 */
package com.nb.hicici

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
