/*
 * Fetches the template list; a failure yields null, so loadHomeScreen keeps the shown list.
 */
package com.nb.hicici

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.DailyTemplate

suspend fun fetchTemplates(token: String): List<DailyTemplate>? {
    return runCatching {
        ApiClient.templates(token)
    }.getOrNull()
}
