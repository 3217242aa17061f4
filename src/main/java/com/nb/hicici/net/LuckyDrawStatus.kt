/*
 * Fetches the lucky draw status and parses it into LuckyDrawStatus, whose canDraw combines the
 * returned flags.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 查询抽奖状态。 */
suspend fun luckyDrawStatus(token: String): LuckyDrawStatus = withContext(Dispatchers.IO) {
    val raw = ApiClient.requestText("/api/lucky-draw", "GET", null, token)
    LuckyDrawStatus.from(JSONObject(raw))
}

data class LuckyDrawStatus(
    val enabled: Boolean,
    val drawnToday: Boolean,
    val remaining: Int,
    val total: Int,
    val claimed: Int,
) {
    /**
     * True only when enabled, not drawn today and remaining is above zero. For example, remaining
     * 0 blocks a draw even when enabled is true.
     */
    val canDraw: Boolean
        get() = enabled && !drawnToday && remaining > 0

    companion object {
        /**
         * Missing keys default to false or 0, so an empty object yields canDraw false.
         */
        fun from(json: JSONObject): LuckyDrawStatus = LuckyDrawStatus(
            enabled = json.optBoolean("enabled"),
            drawnToday = json.optBoolean("drawn_today"),
            remaining = json.optInt("remaining"),
            total = json.optInt("total"),
            claimed = json.optInt("claimed"),
        )
    }
}
