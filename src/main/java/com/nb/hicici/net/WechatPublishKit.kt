/*
 * Immutable value holding eight text and count fields read from one JSON object; from maps each
 * snake_case key to its matching property.
 */
package com.nb.hicici.net

import org.json.JSONObject

/** 公众号共享配图/资料。 */
data class WechatPublishKit(
    val name: String,
    val intro: String,
    val copyright: String,
    val banner: String,
    val cover: String,
    val icon: String,
    val stickerCount: Int,
    val updatedAt: String,
) {
    companion object {
        /**
         * The opt getters never throw on absent keys: missing strings become empty and a missing
         * sticker_count becomes 0.
         */
        fun from(json: JSONObject) = WechatPublishKit(
            name = json.optString("name"),
            intro = json.optString("intro"),
            copyright = json.optString("copyright"),
            banner = json.optString("banner"),
            cover = json.optString("cover"),
            icon = json.optString("icon"),
            stickerCount = json.optInt("sticker_count"),
            updatedAt = json.optString("updated_at"),
        )
    }
}
