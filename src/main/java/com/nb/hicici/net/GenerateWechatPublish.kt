/*
 * Posts the parts list as a JSON body to this album's wechat-publish endpoint and parses the reply
 * into a WechatPublishKit.
 */
package com.nb.hicici.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** 为相册生成公众号发布稿。 */
suspend fun generateWechatPublish(
    parts: List<String>,
    albumId: String,
    token: String,
): WechatPublishKit = withContext(Dispatchers.IO) {
    // The list goes under the key parts; an empty list sends [].
    val body = JSONObject().put("parts", JSONArray(parts))
    val text = ApiClient.requestText(
        "/api/albums/$albumId/wechat-publish",
        "POST",
        body,
        token,
        180_000,
    )
    WechatPublishKit.from(JSONObject(text))
}
