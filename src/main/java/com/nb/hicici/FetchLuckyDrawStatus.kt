package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.LuckyDrawStatus
import com.nb.hicici.net.Session

suspend fun fetchLuckyDrawStatus(token: String): LuckyDrawStatus? {
    // Any failure from the call becomes null, so callers treat null as no status.
    return runCatching {
        ApiClient.luckyDrawStatus(token)
    }.getOrNull()
}

/** Reloads the lucky-draw status; a failed load keeps the previous one. */
internal suspend fun loadStatus(session: Session, status: MutableState<LuckyDrawStatus?>) {
    val token = session.token ?: return
    fetchLuckyDrawStatus(token)?.let { status.value = it }
}
