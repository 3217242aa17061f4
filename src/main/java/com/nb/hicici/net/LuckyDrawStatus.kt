package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 查询抽奖状态。 */
suspend fun luckyDrawStatus(token: String): LuckyDrawStatus = withContext(Dispatchers.IO) {
    val raw = ApiClient.requestText("/api/lucky-draw", "GET", null, token)
    // A non-object response throws JSONException here.
    LuckyDrawStatus.from(JSONObject(raw))
}
