/*
 * Turns a key function for elements into one for indexes by looking up items[index] first.
 */
package com.nb.hicici

class ItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
