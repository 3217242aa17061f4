/*
 * Fetches the daily template, turning any thrown failure into a null result.
 */
package com.nb.hicici

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.DailyTemplate

suspend fun fetchDailyTemplate(token: String): DailyTemplate? {
    return runCatching {
        ApiClient.dailyTemplate(token)
    }.getOrNull()
}
