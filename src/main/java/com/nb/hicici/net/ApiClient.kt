package com.nb.hicici.net

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// 各列表接口的分页大小。
const val ALBUM_PAGE_SIZE = 20
const val ARTWORK_PAGE_SIZE = 60
const val TASK_PAGE_SIZE = 30

object ApiClient {

    suspend fun tasks(
        status: String?,
        limit: Int?,
        offset: Int,
        newestFirst: Boolean,
        token: String?,
    ): List<GenerationTask> = withContext(Dispatchers.IO) {
        val params = buildList {
            status?.let { add("status=$it") }
            // Offset is sent only together with limit, so it is ignored when limit is null.
            limit?.let { add("limit=$it"); add("offset=$offset") }
            if (newestFirst) add("newest_first=true")
        }
        // With no parameters the bare path is used, which avoids a trailing "?".
        val path = if (params.isEmpty()) "/api/tasks" else "/api/tasks?${params.joinToString("&")}"
        val raw = requestText(path, "GET", null, token)
        val array = JSONArray(raw)
        (0 until array.length()).map { GenerationTask.from(array.getJSONObject(it)) }
    }

    // ── 模板 ──

    suspend fun templates(token: String?): List<DailyTemplate> = withContext(Dispatchers.IO) {
        val raw = requestText("/api/templates", "GET", null, token)
        val array = JSONArray(raw)
        (0 until array.length()).map { DailyTemplate.from(array.getJSONObject(it)) }
    }

    // 部分更新个人信息（昵称 / 头像可单独或同时提交），未传的字段不发送。返回更新后的用户。
    suspend fun updateProfile(token: String, nickname: String?, avatarBytes: ByteArray?): User =
        withContext(Dispatchers.IO) {
            val boundary = "hicici-" + System.nanoTime()
            val connection = (URL("https://api.backend.example/api/auth/profile").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                connection.outputStream.use { stream ->
                    if (nickname != null) {
                        stream.write(
                            ("--$boundary\r\nContent-Disposition: form-data; name=\"nickname\"\r\n\r\n" +
                                "$nickname\r\n").toByteArray(Charsets.UTF_8))
                    }
                    if (avatarBytes != null) {
                        stream.write(
                            ("--$boundary\r\nContent-Disposition: form-data; name=\"avatar\"; " +
                                "filename=\"avatar.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8))
                        stream.write(avatarBytes)
                        stream.write("\r\n".toByteArray(Charsets.UTF_8))
                    }
                    // The closing delimiter is always written, so with both fields null the server
                    // still gets a well-formed but empty form.
                    stream.write(("--$boundary--\r\n").toByteArray(Charsets.UTF_8))
                }
                // Reading the status only after the output stream is closed makes sure the whole
                // body was sent first.
                val code = connection.responseCode
                if (code in 200..299) {
                    val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                    User.from(JSONObject(body))
                } else {
                    val err = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText)
                    // Falls back to the status code when the error body has no string `detail`,
                    // for example 413 gives "保存失败（413）".
                    throw ApiException(detailOf(err.orEmpty()) ?: "保存失败（$code）")
                }
            } catch (e: IOException) {
                // ApiException is not an IOException, so the server-message error thrown above
                // passes through and only transport failures become this generic message.
                throw ApiException("网络连接失败，请检查网络后重试")
            } finally {
                connection.disconnect()
            }
        }

    // 拉取微信包的二进制数据（GET，带令牌；服务端生成耗时长，读超时放宽到 3 分钟）。
    suspend fun wechatPackPath(path: String, token: String): ByteArray =
        withContext(Dispatchers.IO) {
            // The path is appended directly to the host, so it must start with "/".
            val connection = (URL("https://api.backend.example$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 180000
            }
            try {
                val code = connection.responseCode
                if (code in 200..299) connection.inputStream.use { it.readBytes() }
                else {
                    val err = connection.errorStream?.bufferedReader()?.readText()
                    // error() throws IllegalStateException, not ApiException, and IOExceptions
                    // here propagate unchanged, so callers must handle both.
                    error(packError(err.orEmpty()))
                }
            } finally {
                connection.disconnect()
            }
        }

    /** 从错误响应体中取出服务端的 `detail` 提示，取不到时为 null。 */
    fun detailOf(body: String): String? =
        runCatching { JSONObject(body).opt("detail") as? String }.getOrNull()
}
