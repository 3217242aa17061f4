package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.Session

private suspend fun updateName(
    name: String,
    token: String,
    session: Session,
    errorMessage: MutableState<String?>,
) {
    val result = runCatching { ApiClient.updateProfile(name = name, token = token) }
    if (result.isSuccess) {
        session.refresh()
    }
    // Any failure sets an error, using the fixed text when the exception message is null.
    result.exceptionOrNull()?.let { e ->
        setStudioError(errorMessage, e.message ?: "保存失败")
    }
}
