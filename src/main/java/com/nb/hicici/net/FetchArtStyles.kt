/*
 * Fetches all art styles on the IO dispatcher, converting each element of the JSON array response
 * into an ArtStyle in server order.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun ApiClient.artStyles(token: String?): List<ArtStyle> = withContext(Dispatchers.IO) {
    val responseText = ApiClient.requestText("/api/art-styles", "GET", null, token)
    // Non-array bodies throw JSONException here.
    val rootItemList = JSONArray(responseText)
    val output = mutableListOf<ArtStyle>()
    for (index in 0 until rootItemList.length()) {
        val item = rootItemList.getJSONObject(index)
        output += ArtStyle.from(item)
    }
    output
}
