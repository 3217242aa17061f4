/*
 * Builds an Album from a JSON object, turning each nested items entry into an ArtworkItem.
 */
package com.nb.hicici.net

import org.json.JSONObject

data class Album(
    val id: String,
    val name: String,
    val items: List<ArtworkItem>,
    val itemCount: Int,
) {
    companion object {
        fun from(json: JSONObject): Album {
            val arr = json.optJSONArray("items")
            val items = mutableListOf<ArtworkItem>()
            // A missing items array gives zero iterations and an empty list, so arr!! runs only
            // when arr is non-null.
            for (i in 0 until (arr?.length() ?: 0)) {
                val item = arr!!.getJSONObject(i)
                items.add(ArtworkItem(taskId = item.getString("task_id"), path = item.getString("path")))
            }
            // getString throws when id or name is absent, while optInt yields 0 for a missing
            // item_count.
            return Album(json.getString("id"), json.getString("name"), items, json.optInt("item_count"))
        }
    }
}
