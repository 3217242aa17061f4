/*
 * Signs up or signs in through the session, depending on the mode flag, and stores any failure
 * message in the error state.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.Session

private suspend fun submitLogin(
    session: Session,
    normalizedAccount: String,
    isSignUp: MutableState<Boolean>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    error: MutableState<String>,
    submitting: MutableState<Boolean>
) {
    // Failures are caught, so the submitting flag is reset even when the call throws.
    runCatching {
        if (isSignUp.value) session.signUp(normalizedAccount, password.value, nickname.value)
        else session.signIn(normalizedAccount, password.value)
    }.onFailure {
        error.value = it.message ?: "操作失败"
    }
    submitting.value = false
}
