package com.nb.hicici.net

/** 套餐目录：rate 与套餐列表 */
data class CreditCatalog(val rate: String, val packages: List<CreditPackage>)
