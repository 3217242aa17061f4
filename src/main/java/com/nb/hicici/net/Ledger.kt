package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** 积分流水。 */
suspend fun ledger(token: String): List<CreditEntry> = withContext(Dispatchers.IO) {
    val raw = ApiClient.requestText("/api/credits/ledger", "GET", null, token)
    val arr = JSONArray(raw)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A missing id or delta throws JSONException. Balance falls back to 0, and reason and at
        // fall back to "".
        CreditEntry(
            id = o.getString("id"),
            delta = o.getInt("delta"),
            balance = o.optInt("balance"),
            reason = o.optString("reason"),
            at = o.optString("at"),
        )
    }
}
