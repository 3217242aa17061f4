package com.nb.hicici.net

/** 作品项：[key] 由 taskId 与 path 拼成，[url] 为绝对地址 */
data class ArtworkItem(val taskId: String, val path: String) {
    /**
     * Example: taskId "t1" with path "a.png" gives key "t1::a.png".
     */
    val key get() = "$taskId::$path"
    val url get() = ApiClient.absolute(path)
}
