package com.nb.hicici.net

/** 一条积分流水 */
data class CreditEntry(val id: String, val delta: Int, val balance: Int, val reason: String, val at: String)
