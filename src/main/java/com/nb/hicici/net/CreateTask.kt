/*
 * Sends one multipart POST to the tasks endpoint and parses the reply into a GenerationTask.
 * createTask opens the connection and writes three parts in a fixed order, all framed by the same
 * boundary: one selector field, then the parameters JSON, then the file. writeField frames each
 * plain text part. Non-2xx statuses and I/O failures both come back to the caller as ApiException.
 */
package com.nb.hicici.net

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 提交生成任务（POST /api/tasks，三种提交方式共用一个端点）。
 * 采用 multipart/form-data：参数走普通字段，fileBytes 走 file 字段。
 * 读超时放开到 120 秒，整个请求在 [Dispatchers.IO] 上执行。
 */
suspend fun createTask(
    token: String,
    luckyDraw: Boolean,
    templateId: String?,
    taskType: String,
    parameters: JSONObject,
    fileName: String,
    mimeType: String,
    fileBytes: ByteArray,
): GenerationTask = withContext(Dispatchers.IO) {
    // This one boundary string must match the Content-Type header and every part marker written
    // below.
    val boundary = "hicici-" + System.nanoTime()
    val conn = (
        URL("${ApiClient.BASE_URL}/api/tasks").openConnection() as HttpURLConnection
    ).apply {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 120_000
        doOutput = true
        setRequestProperty(
            "Content-Type",
            "multipart/form-data; boundary=$boundary",
        )
        setRequestProperty("Authorization", "Bearer $token")
    }
    try {
        // Exactly one selector field is sent, picked by priority: lucky_draw first, then
        // template_id, then task_type. For example, luckyDraw=true with a non-null templateId
        // sends only lucky_draw.
        conn.outputStream.use { stream ->
            if (luckyDraw) {
                writeField(stream, boundary, "lucky_draw", "true")
            } else if (templateId != null) {
                writeField(stream, boundary, "template_id", templateId)
            } else {
                writeField(stream, boundary, "task_type", taskType)
            }
            writeField(stream, boundary, "parameters", parameters.toString())
            stream.write(
                (
                    "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"file\"; " +
                        "filename=\"$fileName\"\r\n" +
                        "Content-Type: $mimeType\r\n\r\n"
                ).toByteArray(Charsets.UTF_8),
            )
            stream.write(fileBytes)
            // The leading CRLF ends the file bytes, and the trailing "--" marks the end of the
            // whole body.
            stream.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }
        // The output stream is already closed by use here, so reading the status sends the request
        // and waits for the reply.
        val code = conn.responseCode
        if (code !in 200..299) {
            // errorStream may be null; then detailOf gets an empty string, and the message falls
            // back to the status code.
            val errorBody = conn.errorStream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
            throw ApiException(
                ApiClient.detailOf(errorBody.orEmpty()) ?: "提交失败（$code）",
            )
        }
        val body = conn.inputStream
            .bufferedReader(Charsets.UTF_8)
            .use { reader -> reader.readText() }
        GenerationTask.from(JSONObject(body))
    } catch (e: IOException) {
        throw ApiException("网络连接失败，请检查网络后重试")
    } finally {
        // Runs on success and on every thrown exception.
        conn.disconnect()
    }
}

/**
 * Writes one text part: boundary line, disposition header, blank line, then the value as UTF-8
 * followed by CRLF.
 */
private fun writeField(
    stream: OutputStream,
    boundary: String,
    name: String,
    value: String,
) {
    stream.write(
        (
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$name\"\r\n\r\n" +
                "$value\r\n"
        ).toByteArray(Charsets.UTF_8),
    )
}
