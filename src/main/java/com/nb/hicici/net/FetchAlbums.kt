/*
 * Fetches all albums on the IO dispatcher, converting each element of the JSON array response into
 * an Album in server order.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun ApiClient.albums(token: String?): List<Album> = withContext(Dispatchers.IO) {
    val responseText = ApiClient.requestText("/api/albums", "GET", null, token)
    // Non-array bodies throw JSONException here.
    val rootItemList = JSONArray(responseText)
    val output = mutableListOf<Album>()
    for (index in 0 until rootItemList.length()) {
        val item = rootItemList.getJSONObject(index)
        output += Album.from(item)
    }
    output
}
