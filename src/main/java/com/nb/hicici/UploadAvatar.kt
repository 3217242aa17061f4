/*
 * Uploads avatar bytes as a profile update with no nickname, refreshes the session on success, and
 * reports failure through the snackbar.
 */
package com.nb.hicici

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

suspend fun uploadAvatar(
    bytes: ByteArray,
    token: String,
    session: Session,
    snackbar: (String) -> Unit,
    onUploadingChange: (Boolean) -> Unit,
) {
    val result = runCatching { ApiClient.updateProfile(token, nickname = null, avatarBytes = bytes) }
    if (result.isSuccess) {
        session.refresh()
    }
    result.exceptionOrNull()?.let { e ->
        snackbar(e.message ?: "保存失败")
    }
    // Reports that uploading has ended after success or a caught failure.
    onUploadingChange(false)
}
