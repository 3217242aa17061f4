/*
 * Uploads the image as a lucky-draw task, refreshes the session, shows the returned template
 * title, then passes the new task id to onCreated. Any failure instead sets an error message and
 * reloads the draw status.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.LuckyDrawStatus
import com.nb.hicici.net.Session

import kotlinx.coroutines.delay

import org.json.JSONObject

internal suspend fun submitDraw(
    fileBytes: ByteArray,
    token: String,
    session: Session,
    onCreated: (String) -> Unit,
    progress: MutableState<String>,
    error: MutableState<String>,
    status: MutableState<LuckyDrawStatus?>,
    busy: MutableState<Boolean>,
) {
    try {
        // An exception thrown anywhere from here through onCreated is handled by the catch branch
        // below.
        val task = ApiClient.createTask(
            taskType = "",
            fileName = "upload.png",
            fileBytes = fileBytes,
            mimeType = "image/png",
            parameters = JSONObject(),
            token = token,
            luckyDraw = true,
        )
        session.refresh()
        setRevealTitle(progress, task.templateTitle.ifEmpty { "今日手气" })
        // Keeps the reveal title on screen for 1.5 seconds before onCreated receives the task id.
        delay(1500L)
        onCreated(task.id)
    } catch (e: Exception) {
        setError(error, e.message ?: "抽卡失败")
        // Status is reloaded only on failure; the success path leaves it unchanged.
        loadStatus(session, status)
    } finally {
        // Runs on every exit path, so busy is cleared after both success and failure.
        setBusy(busy, false)
    }
}

private fun setRevealTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
