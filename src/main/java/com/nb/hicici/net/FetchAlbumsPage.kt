/*
 * Fetches one page of albums on the IO dispatcher, chosen by limit and offset, and returns it with
 * the server's total count as an AlbumFeed.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.albumsPage(limit: Int, offset: Int, token: String?): AlbumFeed = withContext(Dispatchers.IO) {
    val root = ApiClient.request("/api/albums/page?limit=$limit&offset=$offset", "GET", null, token)
    val albumItems = root.getJSONArray("items")
    val total = root.getInt("total")
    // Presized to the page's item count.
    val output = ArrayList<Album>(albumItems.length())
    for (index in 0 until albumItems.length()) {
        output.add(Album.from(albumItems.getJSONObject(index)))
    }
    AlbumFeed(total, output)
}
