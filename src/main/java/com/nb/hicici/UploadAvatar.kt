package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

private suspend fun uploadAvatar(
    bytes: ByteArray,
    token: String,
    session: Session,
    errorMessage: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    val result = runCatching { ApiClient.updateProfile(avatar = bytes, token = token) }
    if (result.isSuccess) {
        session.refresh()
    }
    result.exceptionOrNull()?.let { e ->
        setStudioError(errorMessage, e.message ?: "保存失败")
    }
    // Reached after success or failure; on success, only once the session refresh returns.
    setStudioUploading(uploading, false)
}
