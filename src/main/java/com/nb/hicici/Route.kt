/*
 * Closed set of routes: objects take no arguments, data-class routes carry their values, and
 * sealing lets a when over Route be exhaustive.
 */
package com.nb.hicici

import com.nb.hicici.net.Album
import com.nb.hicici.net.DailyTemplate

internal sealed interface Route {
    data object Tabs : Route
    data class Create(val kind: TaskKind) : Route
    data class TemplateCreate(val template: DailyTemplate) : Route
    data class Detail(val taskId: String) : Route
    data object Privacy : Route
    data object Terms : Route
    data object Feedback : Route
    data object About : Route
    data object Settings : Route
    data object TopUp : Route
    /**
     * Equality includes fromList, so two routes with the same album differ when only fromList
     * differs.
     */
    data class AlbumDetail(val album: Album, val fromList: Boolean = false) : Route
    data object AlbumList : Route
    data object LuckyDraw : Route
}
