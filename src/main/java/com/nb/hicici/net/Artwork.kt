/*
 * Holds one artwork parsed from JSON.
 */
package com.nb.hicici.net

import org.json.JSONObject

/** 一项作品 */
data class Artwork(val taskId: String, val type: String, val path: String) {
    val item get() = ArtworkItem(taskId, path)

    companion object {
        // getString throws JSONException when task_id or path is missing; an absent type becomes
        // an empty string.
        fun from(item: JSONObject): Artwork =
            Artwork(
                item.getString("task_id"),
                item.optString("type"),
                item.getString("path")
            )
    }
}
