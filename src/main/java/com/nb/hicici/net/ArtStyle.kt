/*
 * Describes a drawing style parsed from JSON, plus a built-in fallback list whose styles have no
 * sample image.
 */
package com.nb.hicici.net

import org.json.JSONObject

data class ArtStyle(val id: String, val name: String, val sample: String) {
    /** 样例图的绝对地址；sample 为空时返回空串 */
    val sampleUrl: String get() = if (sample.isEmpty()) "" else ApiClient.absolute(sample)

    companion object {
        // Absent keys become empty strings through optString, so a style without sample yields an
        // empty sampleUrl.
        fun from(json: JSONObject) = ArtStyle(
            id = json.optString("id"),
            name = json.optString("name"),
            sample = json.optString("sample"),
        )

        // 内置的兜底风格列表，不带样例图
        val fallback = listOf(
            "original" to "原图风格", "oil_painting" to "油画", "line_art" to "线条/素描",
            "watercolor" to "水彩", "pixel_art" to "像素风", "anime" to "日系动漫",
            "chibi" to "Q版卡通", "3d_render" to "3D 渲染", "pop_art" to "波普艺术",
            "perler_bead" to "拼豆串珠", "bead_art" to "串珠艺术",
        ).map { ArtStyle(it.first, it.second, "") }
    }
}
