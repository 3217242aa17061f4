/*
 * Models a user feedback entry parsed from JSON, with image paths and a message thread, and
 * derives status flags, a category label and absolute image URLs.
 */
package com.nb.hicici.net

import org.json.JSONObject

data class Feedback(
    val id: String,
    val category: String,
    val content: String,
    val images: List<String>,
    val contact: String,
    val status: String,
    val reply: String,
    val repliedAt: String,
    val createdAt: String,
    val messages: List<FeedbackMessage>,
) {
    val isResolved: Boolean get() = status == "resolved"
    val hasReply: Boolean get() = reply.isNotEmpty()
    /**
     * True only if any message came from staff; an empty thread gives false.
     */
    val canFollowUp: Boolean get() = messages.any { it.isStaff }
    val imageUrls: List<String> get() = images.map { ApiClient.absolute(it) }

    val categoryLabel: String
        get() =
            when (category) {
                "bug" -> "问题反馈"
                "suggestion" -> "功能建议"
                else -> "其他"
            }

    companion object {
        fun from(json: JSONObject): Feedback {
            val imagesArray = json.optJSONArray("images")
            // A missing array yields the empty range 0 until 0, so the !! inside the map is never
            // reached on null.
            val images = (0 until (imagesArray?.length() ?: 0)).map {
                imagesArray!!.getString(it)
            }

            val messagesArray = json.optJSONArray("messages")
            val messages = (0 until (messagesArray?.length() ?: 0)).map {
                val item = messagesArray!!.getJSONObject(it)
                // A message without id makes getString throw JSONException, failing the whole
                // parse; a missing sender defaults to staff.
                FeedbackMessage(
                    id = item.getString("id"),
                    sender = item.optString("sender", "staff"),
                    content = item.optString("content", ""),
                    createdAt = item.optString("created_at", ""),
                )
            }

            // The entry id is also required; other fields fall back to defaults, such as status to
            // pending.
            return Feedback(
                id = json.getString("id"),
                category = json.optString("category", "other"),
                content = json.optString("content", ""),
                images = images,
                contact = json.optString("contact", ""),
                status = json.optString("status", "pending"),
                reply = json.optString("reply", ""),
                repliedAt = json.optString("replied_at", ""),
                createdAt = json.optString("created_at", ""),
                messages = messages,
            )
        }
    }
}
