/*
 * Models the user record returned by the server and parses it from JSON; avatarUrl passes a
 * non-empty avatar value through ApiClient.absolute.
 */
package com.nb.hicici.net

import org.json.JSONObject

/** 服务器返回的用户信息。 */
data class User(
    val id: String,
    val account: String,
    val nickname: String,
    val role: String,
    val balance: Int,
    val avatar: String = "",
) {
    companion object {
        /**
         * Missing required keys throw JSONException, while a missing avatar becomes an empty
         * string and so gives a null avatarUrl.
         */
        fun from(json: JSONObject) = User(
            id = json.getString("id"),
            account = json.getString("account"),
            nickname = json.getString("nickname"),
            role = json.getString("role"),
            balance = json.getInt("balance"),
            avatar = json.optString("avatar", ""),
        )
    }

    /** 头像绝对地址（空串 → null）。 */
    val avatarUrl: String?
        get() = avatar.takeIf { it.isNotEmpty() }?.let { ApiClient.absolute(it) }
}
