/*
 * Turns one task JSON object into an immutable snapshot and derives the screen text, image URLs
 * and error text from it. from() reads the raw object once: it gathers output paths from "assets",
 * picks gallery paths by task type, and copies the events and QC issues. The computed properties
 * then read only those stored fields, and they pass stored paths through ApiClient::absolute
 * before use.
 */
package com.nb.hicici.net

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class GenerationTask(
    val id: String,
    val type: String,
    val status: String,
    val progress: Int,
    val cost: Int,
    val source: String,
    val outputUrls: List<String>,
    val galleryPaths: List<String>,
    val qcIssues: List<String>,
    val reviewReason: String,
    val events: List<TaskEvent>,
    val createdAt: String,
    val templateTitle: String,
) {
    /**
     * Any type not listed here shows its raw string.
     */
    val typeLabel: String
        get() = when (type) {
            "dynamic_emoji" -> "动态表情"
            "video_to_gif" -> "高清表情制作"
            "scene_emoji" -> "多场景高清表情"
            "grid_video" -> "宫格动态表情"
            "creative_sticker" -> "创意贴纸"
            else -> type
        }

    /**
     * Several backend statuses share one label. An unlisted status shows its raw string.
     */
    val displayStatus: String
        get() = when (status) {
            "queued", "rework" -> "排队中"
            "generating" -> "制作中"
            "auto_qc" -> "精修中"
            "reviewing", "approved", "pending_review" -> "排队过检"
            "delivered" -> "已完成"
            "rejected" -> "未通过"
            "failed" -> "制作中断"
            else -> status
        }

    /**
     * An unlisted status gets an empty hint.
     */
    val displayHint: String
        get() = when (status) {
            "queued", "rework" -> "前面还有不少订单，正在为你排位"
            "generating" -> "工位已就位，正在赶工"
            "auto_qc" -> "正在打磨细节"
            "reviewing", "approved", "pending_review" -> "现在制作的人有点多，正在排队过检"
            "delivered" -> "已经交到你手上了"
            "rejected" -> "这次没过关，表情豆已退回"
            "failed" -> "工位出了点状况，表情豆已退回"
            else -> ""
        }

    /** 连续显示标题相同的事件只保留最近一条。 */
    val displayEvents: List<TaskEvent>
        get() {
            // Titles A, A, B, A become the second A, then B, then the last A. Only adjacent
            // repeats merge.
            val result = mutableListOf<TaskEvent>()
            for (event in events) {
                if (result.lastOrNull()?.displayTitle == event.displayTitle) {
                    result[result.lastIndex] = event
                } else {
                    result.add(event)
                }
            }
            return result
        }

    /**
     * Only "delivered" and "rejected" return true. Every other status, including "failed", returns
     * false.
     */
    val isFinished: Boolean
        get() = status in setOf("delivered", "rejected")

    val isDelivered: Boolean
        get() = status == "delivered"

    val galleryUrls: List<String>
        get() = galleryPaths.map(ApiClient::absolute)

    private val sourceThumbnailUrl: String?
        get() {
            // The extension is the text after the last dot, lowercased, so "clip.MP4" gives "mp4"
            // and returns null. A name with no dot gives "", which is not in the set, so its URL
            // is returned.
            val source = source.takeIf { it.isNotBlank() } ?: return null
            // 视频源不当缩略图用。
            if (source.substringAfterLast('.', "").lowercase(Locale.ROOT) in VIDEO_EXTENSIONS) {
                return null
            }
            return ApiClient.absolute(source)
        }

    /**
     * The first match wins: first gallery image, then first output, then the source image.
     */
    val thumbnailUrl: String?
        get() = galleryUrls.firstOrNull() ?: outputUrls.firstOrNull() ?: sourceThumbnailUrl

    /**
     * A QC issue always wins. Otherwise the latest event with a non-blank message is used, and
     * null is returned if there is none.
     */
    val errorMessage: String?
        get() = qcIssues.firstOrNull() ?: events.lastOrNull { it.message.isNotBlank() }?.message

    /**
     * For example, 3 gallery paths at cost 12 gives "3 张成品 · 12 豆".
     */
    val parameterSummary: String
        get() = if (galleryPaths.isEmpty()) {
            "$cost 豆"
        } else {
            "${galleryPaths.size} 张成品 · $cost 豆"
        }

    companion object {
        // 视频文件的扩展名。
        private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "webm", "avi")

        fun from(json: JSONObject): GenerationTask {
            // A missing "assets" becomes an empty object, so outputPaths stays empty.
            val assets = json.optJSONObject("assets") ?: JSONObject()
            val outputPaths = mutableListOf<String>()
            // Keys are sorted so the order of outputUrls does not depend on JSON key order.
            // "source" is skipped so the input file is not listed as an output. Gallery paths can
            // also show up here.
            assets.keys().asSequence()
                .sorted()
                .filterNot { it == "source" }
                .forEach { outputPaths.collectPaths(assets.get(it)) }

            val events = mutableListOf<TaskEvent>()
            json.optJSONArray("events")?.let { array ->
                for (index in 0 until array.length()) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // aborts the whole parse.
                    val item = array.getJSONObject(index)
                    events.add(
                        TaskEvent(
                            item.optString("status"),
                            item.optString("at"),
                            item.optString("message"),
                        )
                    )
                }
            }

            val galleryPaths = mutableListOf<String>()
            // getString throws if "type" is missing, so id, type and status are required fields.
            when (json.getString("type")) {
                "scene_emoji", "grid_video" -> galleryPaths.collectPaths(assets.opt("gifs"))
                // 贴纸优先用抠图，没有时退回整张贴纸表。
                "creative_sticker" -> {
                    galleryPaths.collectPaths(assets.opt("cutout_paths"))
                    if (galleryPaths.isEmpty()) galleryPaths.collectPaths(assets.opt("sheet"))
                }
                else -> galleryPaths.collectPaths(assets.opt("gif"))
            }

            val qcIssues = mutableListOf<String>()
            json.optJSONArray("qc_issues")?.let { array ->
                for (index in 0 until array.length()) {
                    qcIssues.add(array.getString(index))
                }
            }

            // A missing progress or cost becomes 0, and a missing string becomes "".
            return GenerationTask(
                id = json.getString("id"),
                type = json.getString("type"),
                status = json.getString("status"),
                progress = json.optInt("progress"),
                cost = json.optInt("cost"),
                source = json.optString("source"),
                outputUrls = outputPaths.map(ApiClient::absolute),
                galleryPaths = galleryPaths,
                qcIssues = qcIssues,
                reviewReason = json.optString("review_reason"),
                events = events,
                createdAt = json.optString("created_at"),
                templateTitle = json.optJSONObject("parameters")?.optString("template_title").orEmpty(),
            )
        }

        /**
         * Walks nested arrays and objects to any depth. It keeps only strings that start with one
         * of the two prefixes and ignores numbers, nulls and other strings. Keys inside nested
         * objects are visited in the object's own order and are not sorted.
         */
        private fun MutableList<String>.collectPaths(value: Any?) {
            when (value) {
                is String -> if (value.startsWith("/uploads/") ||
                    value.startsWith("/outputs/")
                ) {
                    add(value)
                }

                is JSONArray -> for (index in 0 until value.length()) {
                    collectPaths(value.get(index))
                }

                is JSONObject -> {
                    for (key in value.keys()) {
                        collectPaths(value.get(key))
                    }
                }
            }
        }
    }
}
