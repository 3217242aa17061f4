package com.nb.hicici

// 对任何元素都返回 null 的默认函数
object ItemsNullKey : (Any?) -> Any? { override fun invoke(element: Any?): Any? = null }
