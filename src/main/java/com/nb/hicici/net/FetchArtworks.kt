/*
 * Fetches one page of artworks on the IO dispatcher by limit and offset, pairing the parsed items
 * with the server's total in an ArtworkFeed.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.artworks(limit: Int, offset: Int, token: String?): ArtworkFeed = withContext(Dispatchers.IO) {
    // limit and offset go into the query string exactly as given.
    val root = ApiClient.request("/api/artworks?limit=$limit&offset=$offset", "GET", null, token)
    val artworkItems = root.getJSONArray("items")
    val total = root.getInt("total")
    val output = ArrayList<Artwork>(artworkItems.length())
    for (index in 0 until artworkItems.length()) {
        output.add(Artwork.from(artworkItems.getJSONObject(index)))
    }
    ArtworkFeed(total, output)
}
