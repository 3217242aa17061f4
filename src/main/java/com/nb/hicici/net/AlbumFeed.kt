/*
 * Pairs a list of albums with a total count held separately from that list.
 */
package com.nb.hicici.net

data class AlbumFeed(val total: Int, val items: List<Album>)
