/*
 * Wraps the HiCiCi HTTP API in suspend functions that send JSON, multipart or plain GET requests
 * over HttpURLConnection and turn the replies into model objects. Most JSON calls go through
 * requestText, which moves to Dispatchers.IO, sends the request, reads the body with accept and
 * throws ApiError with the server's detail on a non-2xx status. request and get add JSON object
 * parsing on top of requestText. Uploads build multipart bodies either with FormUploadWriter,
 * whose process-wide boundary must match the Content-Type header, or inline with a per-call
 * boundary. Endpoint paths are appended to BASE_URL, which is read again on each use.
 */
package com.nb.hicici.net

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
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

/** Minimal HTTP client for the HiCiCi API (auth + generation tasks). */
object ApiClient {
    /**
     * Paths are concatenated directly onto this base, so every path must start with "/".
     * Read from the JVM system property `hicici.api.base` on every use.
     */
    internal val BASE_URL: String get() = System.getProperty("hicici.api.base", "https://api.service.example")

    /**
     * Goes through post, so no Authorization header is sent; the reply must be a JSON object that
     * User.from can read.
     */
    suspend fun register(account: String, password: String, nickname: String): User {
        val body = JSONObject()
            .put("account", account).put("password", password).put("nickname", nickname)
        return User.from(post("/api/auth/register", body))
    }

    suspend fun login(account: String, password: String): Pair<String, User> {
        val body = JSONObject().put("account", account).put("password", password)
        val json = post("/api/auth/login", body)
        // The reply must hold both a token string and a user object, or getString or getJSONObject
        // throws JSONException; the returned token is the value the other methods take as their
        // token argument.
        return json.getString("token") to User.from(json.getJSONObject("user"))
    }

    /**
     * A rejected or expired token surfaces as ApiError carrying the server's detail, or as
     * "Request failed: <code>" when the reply has none.
     */
    suspend fun me(token: String): User = User.from(get("/api/auth/me", token))

    /** Deletes the signed-in account. Throws ApiError on failure. */
    suspend fun deleteAccount(token: String) {
        // request parses the reply as a JSON object even though the result is dropped, so a 2xx
        // reply here must still have a JSON object body.
        request("/api/auth/account", "DELETE", null, token)
    }

    /** Resolve a possibly-relative result path (e.g. /files/x.png) to a full URL. */
    fun absolute(path: String): String =
        if (path.startsWith("/")) "$BASE_URL$path" else path

    /** Download the WeChat pack for a task. */
    suspend fun wechatPack(taskId: String, token: String): ByteArray =
        wechatPackPath("/api/tasks/$taskId/wechat-pack", token)

    /** Download the WeChat pack for a whole album. */
    suspend fun wechatPackAlbum(albumId: String, token: String): ByteArray =
        wechatPackPath("/api/albums/$albumId/wechat-pack", token)

    /** Fetch the persisted WeChat kit. */
    suspend fun wechatPublishKit(albumId: String, token: String): WechatPublishKit =
        WechatPublishKit.from(get("/api/albums/$albumId/wechat-publish", token))

    @Throws(Exception::class)
    private suspend fun generateWechatPublishIo(
        albumId: String, parts: List<String>, token: String,
    ): WechatPublishKit {
        val body = JSONObject().put("parts", JSONArray(parts))
        // Generation can take longer than the default read timeout.
        val raw = requestText(
            "/api/albums/$albumId/wechat-publish/generate", "POST", body, token,
            readTimeoutMs = 90_000,
        )
        // The reply is parsed here instead of through request because only requestText accepts a
        // custom read timeout, and generation needs the longer 90 s.
        return WechatPublishKit.from(JSONObject(raw))
    }

    /** Generates the requested parts of the kit, saves and returns it. */
    suspend fun generateWechatPublish(
        albumId: String, parts: List<String>, token: String,
    ): WechatPublishKit =
        withContext(Dispatchers.IO) { generateWechatPublishIo(albumId, parts, token) }

    @Throws(Exception::class)
    private suspend fun saveWechatPublishIo(
        albumId: String, name: String, intro: String, copyright: String, token: String,
    ): WechatPublishKit {
        val body = JSONObject()
            .put("title", name).put("intro", intro).put("copyright", copyright)
        // The positional 20_000 is readTimeoutMs and equals the default; the name argument is sent
        // under the body key "title".
        val raw = requestText("/api/albums/$albumId/wechat-publish", "PUT", body, token, 20_000)
        return WechatPublishKit.from(JSONObject(raw))
    }

    /** Persist a user-edited kit. */
    suspend fun saveWechatPublish(
        albumId: String, name: String, intro: String, copyright: String, token: String,
    ): WechatPublishKit =
        withContext(Dispatchers.IO) { saveWechatPublishIo(albumId, name, intro, copyright, token) }

    /** Download the pack for the persisted kit. */
    suspend fun wechatPublishPack(albumId: String, token: String): ByteArray =
        wechatPackPath("/api/albums/$albumId/wechat-publish/pack", token)

    @Throws(Exception::class)
    private fun wechatPackPathIo(path: String, token: String): ByteArray {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 20_000
            readTimeout = 120_000
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val raw = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw ApiError(packError(raw))
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Builds the message for a failed pack download. Example: a body of {"detail":"no items"}
     * gives "no items"; a body of "Bad Gateway" fails JSON parsing, so the raw text is returned; a
     * blank body gives the fixed failure message.
     */
    private fun packError(raw: String): String = if (raw.isBlank()) "导出失败" else {
            runCatching { JSONObject(raw).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: raw
        }

    /** The signed-in user's inspiration template for today, or null. */
    suspend fun dailyTemplate(token: String): DailyTemplate? {
        val raw = requestText("/api/templates/daily", "GET", null, token)
        // The endpoint may answer with an empty body or the JSON literal null when there is no
        // template today; both return null instead of failing in the JSONObject constructor.
        if (raw.isBlank() || raw == "null") return null
        return DailyTemplate.from(JSONObject(raw))
    }

    /** Templates of the signed-in user. */
    @Throws(Exception::class)
    private suspend fun templatesIo(token: String): List<DailyTemplate> {
        // The reply is a top-level JSON array, so the text is parsed as JSONArray here; request
        // would try to read it as an object.
        val arr = JSONArray(requestText("/api/templates", "GET", null, token, 20_000))
        // Every element must be a JSON object or getJSONObject throws; an empty array gives an
        // empty list.
        return (0 until arr.length()).map { DailyTemplate.from(arr.getJSONObject(it)) }
    }

    suspend fun templates(token: String): List<DailyTemplate> =
        withContext(Dispatchers.IO) { templatesIo(token) }

    @Throws(Exception::class)
    private suspend fun luckyDrawStatusIo(token: String): LuckyDrawStatus =
        LuckyDrawStatus.from(JSONObject(requestText("/api/lucky-draw/status", "GET", null, token, 20_000)))

    suspend fun luckyDrawStatus(token: String): LuckyDrawStatus =
        withContext(Dispatchers.IO) { luckyDrawStatusIo(token) }

    @Throws(Exception::class)
    private suspend fun artStylesIo(token: String): List<ArtStyle> {
        // Same array pattern as templatesIo: each element of the top-level array becomes one
        // ArtStyle, in server order.
        val arr = JSONArray(requestText("/api/art-styles", "GET", null, token, 20_000))
        return (0 until arr.length()).map { ArtStyle.from(arr.getJSONObject(it)) }
    }

    suspend fun artStyles(token: String): List<ArtStyle> =
        withContext(Dispatchers.IO) { artStylesIo(token) }

    @Throws(Exception::class)
    private suspend fun tasksIo(status: String?, limit: Int?, offset: Int, newestFirst: Boolean, token: String): List<GenerationTask> {
        val params = mutableListOf<String>()
        status?.let { params += "status=$it" }
        limit?.let { params += "limit=$it" }
        params += "offset=$offset"
        if (newestFirst) params += "newest_first=true"
        // offset is always added, so the query is never empty. Example: status "done", limit 30,
        // offset 0 and newestFirst true give "?status=done&limit=30&offset=0&newest_first=true";
        // with all defaults the query is "?offset=0".
        val query = "?" + params.joinToString("&")
        val arr = JSONArray(requestText("/api/tasks$query", "GET", null, token))
        return (0 until arr.length()).map { GenerationTask.from(arr.getJSONObject(it)) }
    }

    suspend fun tasks(
        token: String,
        status: String? = null,
        limit: Int? = null,
        offset: Int = 0,
        newestFirst: Boolean = false,
    ): List<GenerationTask> =
        withContext(Dispatchers.IO) { tasksIo(status, limit, offset, newestFirst, token) }

    /** One paged slice of the user's artworks. */
    @Throws(Exception::class)
    private suspend fun artworksIo(limit: Int, offset: Int, token: String): ArtworkFeed {
        val raw = requestText(
            "/api/artworks?limit=$limit&offset=$offset", "GET", null, token)
        val json = JSONObject(raw)
        val a = json.optJSONArray("artworks") ?: JSONArray()
        return ArtworkFeed(
            total = json.optInt("total", 0),
            items = (0 until a.length()).map { Artwork.from(a.getJSONObject(it)) },
        )
    }

    /** Fetch one page of artworks. */
    suspend fun artworks(token: String, limit: Int, offset: Int): ArtworkFeed =
        withContext(Dispatchers.IO) { artworksIo(limit, offset, token) }

    suspend fun task(id: String, token: String): GenerationTask =
        GenerationTask.from(get("/api/tasks/$id", token))

    /**
     * Asks the server to price a task before creating it. The reply must contain an integer
     * "cost"; a reply of {"cost": 12} returns 12, and a reply without it throws JSONException.
     */
    suspend fun quote(taskType: String, parameters: JSONObject, token: String): Int {
        val body = JSONObject().put("task_type", taskType).put("parameters", parameters)
        return request("/api/credits/quote", "POST", body, token).getInt("cost")
    }

    suspend fun createTask(
        taskType: String,
        fileName: String?,
        fileBytes: ByteArray?,
        mimeType: String,
        parameters: JSONObject,
        token: String,
        templateId: String? = null,
        luckyDraw: Boolean = false,
    ): GenerationTask =
        withContext(Dispatchers.IO) {
            // createTaskIo takes parameters before the file arguments and luckyDraw before
            // templateId, so the arguments are reordered here.
            createTaskIo(taskType, parameters, fileName, fileBytes, mimeType, token, luckyDraw, templateId)
        }

    @Throws(Exception::class)
    private fun createTaskIo(
        taskType: String, parameters: JSONObject,
        fileName: String?, bytes: ByteArray?, mimeType: String,
        token: String, luckyDraw: Boolean, templateId: String?,
    ): GenerationTask {
        // luckyDraw takes precedence: when it is true, templateId is ignored and the path is
        // "/api/tasks?lucky_draw=true". A template id "t1" without lucky draw gives
        // "/api/tasks?template=t1"; a null or empty id adds no query.
        val qs = StringBuilder("/api/tasks")
        if (luckyDraw) qs.append("?lucky_draw=true")
        else if (!templateId.isNullOrEmpty()) qs.append("?template=$templateId")
        val conn = (URL(BASE_URL + qs.toString()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            // The header must be FormUploadWriter.CONTENT_TYPE so its boundary matches the one the
            // writer emits, and it must be set before outputStream is opened, because a connected
            // HttpURLConnection rejects new request properties.
            setRequestProperty("Content-Type", FormUploadWriter.CONTENT_TYPE)
            doOutput = true
            connectTimeout = 30_000
            readTimeout = 120_000
        }
        try {
            // Closing the writer at the end of use writes the closing delimiter and closes the
            // stream, which has to happen before accept reads the response.
            FormUploadWriter(conn.outputStream).use { form ->
                form.writeText("task_type", taskType)
                form.writeText("parameters", parameters.toString())
                if (bytes != null) {
                    // The file part is sent only when bytes are present; a null file name falls
                    // back to "upload.bin", and the mimeType argument is sent as that part's
                    // Content-Type.
                    form.writeFile("file", fileName ?: "upload.bin", mimeType, bytes)
                }
            }
        } catch (e: Exception) {
            // If writing the body fails, the connection is dropped and the original exception is
            // rethrown unchanged, not wrapped in ApiError.
            conn.disconnect()
            throw e
        }
        // accept reads responseCode, which completes the exchange, and returns the body from the
        // input stream on 2xx or from the error stream otherwise.
        val raw = accept(conn)
        if (conn.responseCode !in 200..299) {
            // Example: a 402 reply of {"detail":"Not enough beans"} throws ApiError("Not enough
            // beans"); a non-JSON body or one without detail gives "Request failed: 402".
            val detail = runCatching { JSONObject(raw).getString("detail") }
                .getOrDefault("Request failed: ${conn.responseCode}")
            throw ApiError(detail)
        }
        return GenerationTask.from(JSONObject(raw))
    }

    /**
     * A lucky draw is a task created with lucky_draw=true; the server picks the style (its title
     * comes back as the task's templateTitle). A refusal (non-2xx) gives ok=false with the
     * server's detail; network failures are thrown.
     */
    suspend fun luckyDrawWithImage(token: String, bytes: ByteArray, fileName: String): LuckyDrawResult = try {
        // A lucky draw sends an empty task_type and empty parameters; luckyDraw = true sets the
        // lucky_draw query, and the server picks the style.
        val task = createTask("", fileName, bytes, "image/jpeg", JSONObject(), token, luckyDraw = true)
        // An empty templateTitle becomes a null playlist title rather than an empty string.
        LuckyDrawResult(ok = true, playlist = LuckyDrawResult.Playlist(task.id, task.templateTitle.ifEmpty { null }))
    } catch (e: ApiError) {
        // Only ApiError is caught, so a non-2xx reply becomes ok=false, while IOException and JSON
        // parse errors still propagate.
        LuckyDrawResult(ok = false, reason = e.message)
    }

    suspend fun updateProfile(
        nickname: String? = null,
        avatarBytes: ByteArray? = null,
        token: String,
    ): User =
        updateProfile(token, nickname, avatarBytes)

    @Throws(Exception::class)
    private fun updateProfileIo(nickname: String?, bytes: ByteArray?, token: String): User {
        val conn = (URL("$BASE_URL/api/auth/me").openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", FormUploadWriter.CONTENT_TYPE)
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
        }
        try {
            FormUploadWriter(conn.outputStream).use { form ->
                if (nickname?.trim()?.isNotEmpty() == true) {
                    form.writeText("nickname", nickname.trim())
                }
                if (bytes != null) {
                    form.writeFile("avatar", "avatar.jpg", "image/jpeg", bytes)
                }
            }
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
        val raw = accept(conn)
        if (conn.responseCode !in 200..299) {
            val detail = runCatching { JSONObject(raw).getString("detail") }
                .getOrDefault("Request failed: ${conn.responseCode}")
            throw ApiError(detail)
        }
        return User.from(JSONObject(raw))
    }

    /** Submit feedback, optionally with images. */
    suspend fun submitFeedback(
        category: String,
        content: String,
        contact: String?,
        images: List<ByteArray>,
        token: String,
    ): Feedback =
        withContext(Dispatchers.IO) { submitFeedbackIo(category, content, contact, images, token) }

    @Throws(Exception::class)
    private fun submitFeedbackIo(category: String, content: String, contact: String?, imageBytes: List<ByteArray>, token: String): Feedback {
        val conn = (URL("$BASE_URL/api/feedback").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", FormUploadWriter.CONTENT_TYPE)
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 120_000
        }
        try {
            FormUploadWriter(conn.outputStream).use { form ->
                form.writeText("category", category)
                form.writeText("content", content)
                // contact is sent trimmed, and only when it has non-whitespace text; null or blank
                // contact leaves the field out.
                if (contact?.trim()?.isNotEmpty() == true) {
                    form.writeText("contact", contact.trim())
                }
                // Each image becomes its own "images" part, named fb_0.jpg, fb_1.jpg and so on by
                // list index; an empty list sends only the text fields.
                imageBytes.forEachIndexed { i, b ->
                    form.writeFile("images", "fb_$i.jpg", "image/jpeg", b)
                }
            }
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
        val raw = accept(conn)
        if (conn.responseCode !in 200..299) {
            // optString falls back to the message with the status code when the error body is a
            // JSON object without detail.
            throw ApiError(JSONObject(raw).optString("detail", "上传失败 (${conn.responseCode})"))
        }
        return Feedback.from(JSONObject(raw))
    }

    /** The signed-in user's submitted feedback. */
    @Throws(Exception::class)
    private suspend fun myFeedbackIo(token: String): List<Feedback> {
        // Top-level array reply parsed like the other list endpoints; an empty array gives an
        // empty list.
        val arr = JSONArray(requestText("/api/feedback", "GET", null, token, 20_000))
        return (0 until arr.length()).map { Feedback.from(arr.getJSONObject(it)) }
    }

    suspend fun myFeedback(token: String): List<Feedback> =
        withContext(Dispatchers.IO) { myFeedbackIo(token) }

    /** Reply to one feedback. */
    suspend fun replyFeedback(id: String, content: String, token: String): Feedback =
        Feedback.from(request("/api/feedback/$id/reply", "POST",
            JSONObject().put("content", content), token))

    suspend fun deleteTask(id: String, token: String) {
        // Uses requestText rather than request, so the reply body is not parsed and an empty 2xx
        // body succeeds.
        requestText("/api/tasks/$id", "DELETE", null, token)
    }

    /**
     * No body is passed, so requestTextIo sets neither doOutput nor a Content-Type; the reply must
     * be the task as a JSON object.
     */
    suspend fun retryTask(id: String, token: String): GenerationTask =
        GenerationTask.from(request("/api/tasks/$id/retry", "POST", null, token))

    @Throws(Exception::class)
    private suspend fun albumsIo(token: String): List<Album> {
        // Fetches the whole list with no limit or offset, unlike albumsPage.
        val arr = JSONArray(requestText("/api/albums", "GET", null, token))
        return (0 until arr.length()).map { Album.from(arr.getJSONObject(it)) }
    }

    suspend fun albums(token: String): List<Album> = withContext(Dispatchers.IO) { albumsIo(token) }

    @Throws(Exception::class)
    private suspend fun albumsPageIo(limit: Int, offset: Int, token: String): AlbumFeed {
        // A missing "albums" array gives an empty page and a missing "total" gives 0; total is the
        // server's count and does not depend on limit.
        val raw = requestText("/api/albums?limit=$limit&offset=$offset", "GET", null, token)
        val json = JSONObject(raw)
        val a = json.optJSONArray("albums") ?: JSONArray()
        return AlbumFeed(
            total = json.optInt("total", 0),
            items = (0 until a.length()).map { Album.from(a.getJSONObject(it)) },
        )
    }

    suspend fun albumsPage(token: String, limit: Int, offset: Int): AlbumFeed =
        withContext(Dispatchers.IO) { albumsPageIo(limit, offset, token) }

    suspend fun deleteAlbum(id: String, token: String) {
        // As with deleteTask, the reply text is not parsed, so any 2xx body is accepted.
        requestText("/api/albums/$id", "DELETE", null, token)
    }

    suspend fun createAlbum(name: String, token: String): Album =
        Album.from(request("/api/albums", "POST", JSONObject().put("name", name), token))

    /**
     * The reply is the updated album as a JSON object; the items go in the itemsBody shape.
     */
    suspend fun addToAlbum(albumId: String, items: List<ArtworkItem>, token: String): Album =
        Album.from(request("/api/albums/$albumId/items", "POST", itemsBody(items), token))

    suspend fun deleteArtworks(items: List<ArtworkItem>, token: String) {
        // Deletion is a POST to a delete path with the itemsBody payload, and the reply must still
        // be a JSON object because it goes through request.
        request("/api/artworks/delete", "POST", itemsBody(items), token)
    }

    /** Artwork paths hidden for this account. */
    @Throws(Exception::class)
    suspend fun hiddenArtworks(token: String): Set<String> {
        val arr = request("/api/artworks/hidden", "GET", null, token).optJSONArray("hidden")
        // A missing "hidden" array yields an empty set, which is why the length falls back to 0
        // before arr!! is reached; duplicate paths collapse into one entry.
        return (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }.toSet()
    }

    @Throws(Exception::class)
    private suspend fun creditPackagesIo(token: String): CreditCatalog {
        val json = request("/api/credits/packages", "GET", null, token)
        val arr = json.optJSONArray("packages")
        // A missing "packages" array gives an empty list; each package must have id, beans and
        // price, or getString or getInt throws JSONException.
        val packs = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            CreditPackage(
                id = o.getString("id"),
                beans = o.getInt("beans"),
                price = o.getString("price"),
            )
        }
        // optString gives an empty rate when the field is absent.
        return CreditCatalog(
            rate = json.optString("rate"),
            packages = packs,
        )
    }

    /** Buyable credit packages plus the current rate. */
    suspend fun creditPackages(token: String): CreditCatalog =
        creditPackagesIo(token)

    @Throws(Exception::class)
    private suspend fun ledgerIo(token: String): List<CreditEntry> {
        // The ledger is a top-level JSON array, one CreditEntry per object, in server order.
        val arr = JSONArray(requestText("/api/credits/ledger", "GET", null, token))
        return (0 until arr.length()).map {
            CreditEntry.from(arr.getJSONObject(it))
        }
    }

    suspend fun ledger(token: String): List<CreditEntry> =
        withContext(Dispatchers.IO) { ledgerIo(token) }

    private fun itemsBody(items: List<ArtworkItem>): JSONObject {
        val arr = JSONArray()
        // Example: one item with taskId "a" and path "p" gives
        // {"items":[{"task_id":"a","path":"p"}]}; an empty list gives {"items":[]}.
        items.forEach { arr.put(JSONObject().put("task_id", it.taskId).put("path", it.path)) }
        return JSONObject().put("items", arr)
    }

    // --- Plumbing (errors surface as ApiError) ------------------------------

    private suspend fun post(path: String, body: JSONObject): JSONObject =
        request(path, "POST", body, null)

    /**
     * Unlike post, get always sends a bearer token.
     */
    private suspend fun get(path: String, token: String): JSONObject =
        request(path, "GET", null, token)

    /**
     * The reply text must be a JSON object; an array or empty body makes the JSONObject
     * constructor throw JSONException.
     */
    internal suspend fun request(
        path: String, method: String, body: JSONObject?, token: String?,
    ): JSONObject {
        val raw = requestText(path, method, body, token)
        return JSONObject(raw)
    }

    /**
     * The read timeout can be raised per call, but the connect timeout is fixed at 20 s.
     */
    internal suspend fun requestText(
        path: String, method: String, body: JSONObject?, token: String?,
        readTimeoutMs: Int = 20_000,
    ): String = withContext(Dispatchers.IO) { requestTextIo(path, method, body, token, readTimeoutMs, 20_000) }

    private fun requestTextIo(
        path: String, method: String, body: JSONObject?, token: String?,
        readTimeoutMs: Int = 20_000, connectTimeoutMs: Int = 20_000,
    ): String {
        // The path is appended as is, so it must start with "/" and already carry any query
        // string.
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            doInput = true
            setRequestProperty("Accept", "application/json")
            // A null token sends no Authorization header, which is how post reaches the
            // unauthenticated auth endpoints.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The body has to be written inside apply, after Content-Type is set; closing the
                // writer flushes it before accept asks for the response.
                OutputStreamWriter(outputStream).use { it.write(body.toString()) }
            }
        }
        val text = accept(conn)
        val code = conn.responseCode
        if (code !in 200..299) {
            // The backend's JSON `detail` is the specific reason; surface it
            // instead of a bare status code.
            throw ApiError(detailOf(text) ?: "Request failed: $code")
        }
        return text
    }

    /** The reply body: the input stream on 2xx, otherwise the error stream ("" when there is none). */
    private fun accept(conn: HttpURLConnection): String {
        // Reading responseCode finishes sending the request if that has not happened yet; the
        // later responseCode reads in the callers return the same status.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // The error stream can be null, for example when the error reply has no body, so the
        // result is then "".
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    /**
     * Thrown by the JSON and FormUploadWriter helpers with the server's detail or a status
     * fallback; luckyDrawWithImage catches only this type.
     */
    class ApiError(message: String) : Exception(message)

    /**
     * Differs from the token-first overload: the token may be null, and offset is sent only
     * together with limit.
     */
    suspend fun tasks(
        status: String?,
        limit: Int?,
        offset: Int,
        newestFirst: Boolean,
        token: String?,
    ): List<GenerationTask> = withContext(Dispatchers.IO) {
        val params = buildList {
            status?.let { add("status=$it") }
            limit?.let { add("limit=$it"); add("offset=$offset") }
            if (newestFirst) add("newest_first=true")
        }
        /**
         * Example: only newestFirst true gives "/api/tasks?newest_first=true"; with no status, no
         * limit and newestFirst false the path has no query at all, whatever offset is.
         */
        val path = if (params.isEmpty()) "/api/tasks" else "/api/tasks?${params.joinToString("&")}"
        val raw = requestText(path, "GET", null, token)
        val array = JSONArray(raw)
        (0 until array.length()).map { GenerationTask.from(array.getJSONObject(it)) }
    }

    // 部分更新个人信息（昵称 / 头像可单独或同时提交），未传的字段不发送。返回更新后的用户。
    suspend fun updateProfile(token: String, nickname: String?, avatarBytes: ByteArray?): User =
        withContext(Dispatchers.IO) {
            // The boundary is made fresh for each call and is independent of FormUploadWriter's
            // boundary; the header below and every part delimiter must use this same value.
            val boundary = "hicici-" + System.nanoTime()
            val connection = (URL("$BASE_URL/api/auth/profile").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                // Fields that are null are not written. A non-null nickname is sent untrimmed even
                // when empty, and with both arguments null the body holds only the closing
                // delimiter.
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
                    stream.write(("--$boundary--\r\n").toByteArray(Charsets.UTF_8))
                }
                // The output stream has been closed by use, so the request body is complete before
                // the status is read.
                val code = connection.responseCode
                if (code in 200..299) {
                    val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                    User.from(JSONObject(body))
                } else {
                    val err = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText)
                    // A missing error stream becomes "", which detailOf cannot parse, so the
                    // message falls back to the one with the status code.
                    throw ApiException(detailOf(err.orEmpty()) ?: "保存失败（$code）")
                }
            } catch (e: IOException) {
                // Only IOException is mapped to the network-failure message; the ApiException
                // thrown above and JSON parse errors are not IOException and pass through
                // unchanged.
                throw ApiException("网络连接失败，请检查网络后重试")
            } finally {
                // Runs on every path, including success, after the body has already been read.
                connection.disconnect()
            }
        }

    // 拉取微信包的二进制数据（GET，带令牌；服务端生成耗时长，读超时放宽到 3 分钟）。
    suspend fun wechatPackPath(path: String, token: String): ByteArray =
        withContext(Dispatchers.IO) {
            val connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 180000
            }
            try {
                val code = connection.responseCode
                // The if/else is the value of withContext, so the downloaded bytes are returned
                // directly.
                if (code in 200..299) connection.inputStream.use { it.readBytes() }
                else {
                    val err = connection.errorStream?.bufferedReader()?.readText()
                    // error throws IllegalStateException, not ApiError, with packError's message;
                    // a missing error stream becomes "", which gives packError's fixed message.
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

/**
 * Writes a multipart/form-data body; the request's Content-Type must be [CONTENT_TYPE] (set before
 * the output stream is opened). close() writes the closing delimiter and closes the stream.
 */
internal class FormUploadWriter(private val out: OutputStream) : Closeable {
    /**
     * The value is written as UTF-8 text between the part headers and the trailing CRLF, with no
     * further encoding.
     */
    fun writeText(name: String, value: String) =
        write("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")

    /**
     * A file part is a header block with the given name, filename and mime type, then the raw
     * bytes, then CRLF.
     */
    fun writeFile(name: String, filename: String, mime: String, bytes: ByteArray) {
        write("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$filename\"\r\n" +
            "Content-Type: $mime\r\n\r\n")
        out.write(bytes)
        write("\r\n")
    }

    /**
     * out.use closes the stream even when writing the closing delimiter throws, so a writer must
     * not be used after close.
     */
    override fun close() = out.use { write("--$BOUNDARY--\r\n") }

    /**
     * Every header and delimiter goes through here as UTF-8.
     */
    private fun write(text: String) = out.write(text.toByteArray(Charsets.UTF_8))

    /**
     * BOUNDARY is set once, when the companion object is first loaded, and is shared by every
     * FormUploadWriter in the process; CONTENT_TYPE embeds it, so requests must send exactly
     * CONTENT_TYPE for the server to find the parts.
     */
    companion object {
        val BOUNDARY = "hicici-" + System.nanoTime()
        val CONTENT_TYPE = "multipart/form-data; boundary=$BOUNDARY"
    }
}
