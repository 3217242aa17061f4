package com.nb.hicici.net

/** 一项作品 */
data class Artwork(val taskId: String, val type: String, val path: String) {
    /**
     * Built fresh on every read, and type is not carried over.
     */
    val item get() = ArtworkItem(taskId, path)
}
