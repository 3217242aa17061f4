package com.nb.hicici.net

/** 抽卡结果：抽中时 playlist 为新任务（id 与抽到的风格名），被拒时 reason 为服务端提示。 */
data class LuckyDrawResult(val ok: Boolean, val playlist: Playlist? = null, val reason: String? = null) {
    data class Playlist(val id: String, val title: String?)
}
