/*
 * Fetches the credit ledger as a JSON array and maps each element, in order, to a CreditEntry; an
 * empty array gives an empty list.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** 积分流水。 */
suspend fun ledger(token: String): List<CreditEntry> = withContext(Dispatchers.IO) {
    val raw = ApiClient.requestText("/api/credits/ledger", "GET", null, token)
    val arr = JSONArray(raw)
    (0 until arr.length()).map { i -> CreditEntry.from(arr.getJSONObject(i)) }
}
