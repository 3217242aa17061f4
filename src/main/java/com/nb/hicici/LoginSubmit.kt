package com.nb.hicici

import com.nb.hicici.net.Session

private suspend fun submitLogin(
    session: Session,
    normalizedAccount: String,
    isSignUp: androidx.compose.runtime.MutableState<Boolean>,
    password: androidx.compose.runtime.MutableState<String>,
    nickname: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    submitting: androidx.compose.runtime.MutableState<Boolean>
) {
    runCatching {
        if (isSignUp.value) session.signUp(normalizedAccount, password.value, nickname.value)
        else session.signIn(normalizedAccount, password.value)
    }.onFailure {
        // A failure without a message shows the fixed fallback text.
        error.value = it.message ?: "操作失败"
    }
    // Reset on both success and failure, so submitting never stays true after this returns.
    submitting.value = false
}
