/*
 * Fetches the user's submitted feedback as a JSON array and maps each element, in order, to
 * Feedback; an empty array gives an empty list.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** 我提交过的反馈。 */
suspend fun myFeedback(token: String): List<Feedback> = withContext(Dispatchers.IO) {
    val raw = ApiClient.requestText("/api/feedback/mine", "GET", null, token)
    val arr = JSONArray(raw)
    (0 until arr.length()).map { i -> Feedback.from(arr.getJSONObject(i)) }
}
