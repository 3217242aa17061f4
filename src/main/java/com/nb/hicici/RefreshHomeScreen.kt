package com.nb.hicici

import androidx.compose.runtime.MutableState
import com.nb.hicici.net.DailyTemplate
import com.nb.hicici.net.LuckyDrawStatus
import com.nb.hicici.net.Session

suspend fun refreshHomeScreen(
    refreshing: MutableState<Boolean>,
    session: Session,
    templates: MutableState<List<DailyTemplate>>,
    template: MutableState<DailyTemplate?>,
    luckyDraw: MutableState<LuckyDrawStatus?>,
) {
    // Raised before the load starts, so the indicator covers the whole reload of templates,
    // template and lucky draw state.
    refreshing.value = true

    loadHomeScreen(
        session = session,
        templates = templates,
        template = template,
        luckyDraw = luckyDraw,
    )

    // Reached only after loadHomeScreen returns.
    refreshing.value = false
}

/**
 * Loads the home screen's three parts. A failed template list keeps the one shown; no daily
 * template or no lucky-draw status (also when the call fails) shows as none.
 */
suspend fun loadHomeScreen(
    session: Session,
    templates: MutableState<List<DailyTemplate>>,
    template: MutableState<DailyTemplate?>,
    luckyDraw: MutableState<LuckyDrawStatus?>,
) {
    val token = session.token ?: return
    fetchTemplates(token)?.let { templates.value = it }
    template.value = fetchDailyTemplate(token)
    luckyDraw.value = fetchLuckyDrawStatus(token)
}
