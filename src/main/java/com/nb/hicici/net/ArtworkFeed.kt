package com.nb.hicici.net

/** 作品流：总数与作品列表 */
data class ArtworkFeed(val total: Int, val items: List<Artwork>)
