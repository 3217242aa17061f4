/*
 * Models a daily template built from JSON, deriving absolute image URLs through ApiClient.absolute
 * and a display label for its task type.
 */
package com.nb.hicici.net

import org.json.JSONObject

data class DailyTemplate(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val taskType: String,
    val cover: String,
    val sample: String,
    val cost: Int,
    val coverAspect: Double,
) {
    /**
     * An empty cover yields an empty string instead of going through ApiClient.absolute.
     */
    val coverUrl: String get() = if (cover.isEmpty()) "" else ApiClient.absolute(cover)

    // Video samples can't be shown as an image, so those fall back to the cover.
    val previewUrl: String
        get() {
            // Lowercasing makes the extension check case-insensitive, so "clip.MP4" also falls
            // back to the cover.
            val asset = sample.lowercase()
            if (sample.isNotEmpty()
                && !asset.endsWith(".mp4")
                && !asset.endsWith(".mov")
            ) {
                return ApiClient.absolute(sample)
            }
            return coverUrl
        }

    /**
     * Creative stickers always list their cover; other types use the sample preview when it is not
     * a video.
     */
    val listImageUrl: String
        get() = if (taskType == "creative_sticker") coverUrl else previewUrl

    /**
     * Unrecognised task types display the raw task_type string.
     */
    val typeLabel: String
        get() = when (taskType) {
            "scene_emoji" -> "多场景高清表情"
            "dynamic_emoji" -> "动态表情"
            "creative_sticker" -> "创意贴纸"
            "video_to_gif" -> "高清表情制作"
            "grid_video" -> "宫格动态表情"
            else -> taskType
        }

    companion object {
        /**
         * Every field is read with opt getters, so missing keys become empty strings, cost 0 and
         * coverAspect 0.0.
         */
        fun from(json: JSONObject): DailyTemplate {
            return DailyTemplate(
                id = json.optString("id"),
                title = json.optString("title"),
                subtitle = json.optString("subtitle"),
                description = json.optString("description"),
                taskType = json.optString("task_type"),
                cover = json.optString("cover"),
                sample = json.optString("sample"),
                cost = json.optInt("cost"),
                coverAspect = json.optDouble("cover_aspect", 0.0),
            )
        }
    }
}
