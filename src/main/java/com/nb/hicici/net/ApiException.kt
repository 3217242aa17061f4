package com.nb.hicici.net

/**
 * 服务端或网络错误；message 为可直接展示给用户的提示。
 */
class ApiException(
    message: String,
) : Exception(message)
