package com.nb.hicici

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.LuckyDrawStatus

suspend fun fetchLuckyDrawStatus(token: String): LuckyDrawStatus? {
    // Any failure from the call becomes null, so callers treat null as no status.
    return runCatching {
        ApiClient.luckyDrawStatus(token)
    }.getOrNull()
}
