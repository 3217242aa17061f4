/*
 * Sends a nickname-only profile update, refreshes the session on success, and passes any failure
 * message (or a fixed fallback) to the snackbar callback.
 */
package com.nb.hicici

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

suspend fun updateNickname(
    name: String,
    token: String,
    session: Session,
    snackbar: (String) -> Unit,
) {
    val result = runCatching { ApiClient.updateProfile(token, nickname = name, avatarBytes = null) }
    if (result.isSuccess) {
        session.refresh()
    }
    result.exceptionOrNull()?.let { e ->
        snackbar(e.message ?: "保存失败")
    }
}
