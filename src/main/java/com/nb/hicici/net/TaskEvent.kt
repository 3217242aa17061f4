package com.nb.hicici.net

/**
 * Holds one status change of a task and maps its status code to a display title; unrecognised
 * codes show the same title as "generating".
 */
data class TaskEvent(val status: String, val at: String, val message: String) {
    /** 状态对应的显示文字。 */
    val displayTitle: String
        get() = when (status) {
            "queued", "rework" -> "排队中"
            "generating" -> "制作中"
            "auto_qc" -> "精修中"
            "reviewing", "approved", "pending_review" -> "排队过检"
            "delivered" -> "制作完成"
            "failed" -> "制作中断"
            "rejected" -> "未通过"
            else -> "制作中"
        }
}
