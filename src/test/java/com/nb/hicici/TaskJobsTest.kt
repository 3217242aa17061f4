package com.nb.hicici

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** History, detail, the delivered task's actions and the works screen's tasks page. */
class TaskJobsTest : AppTest() {
    /** A task that delivers one image (good = true), or one that fails: a text file named as a PNG. */
    private fun task(token: String, good: Boolean): GenerationTask = runBlocking {
        ApiClient.createTask("dynamic_emoji", "x.png", if (good) png else "not an image".toByteArray(), "image/png", JSONObject(), token)
    }

    private fun awaitStatus(token: String, id: String, status: String) = runBlocking {
        repeat(100) { if (ApiClient.task(id, token).status == status) return@runBlocking; Thread.sleep(100) }
        error("task $id never became $status")
    }

    private fun startedIntent(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun historyFiltersAndLoadsEveryPage() {
        val token = signedIn()
        val older = task(token, true)
        val good = task(token, true)
        // Failed tasks are refunded, so 30 of them cost nothing once they have failed.
        repeat(30) { if (it % 3 == 2) Thread.sleep(400); task(token, false) }
        awaitStatus(token, older.id, "delivered")
        awaitStatus(token, good.id, "delivered")
        Thread.sleep(400)
        launch()
        waitFor("记录").performClick()
        waitFor("历史任务")
        // 32 tasks: the second page of 30 holds the two oldest, the delivered ones.
        compose.waitUntil(15_000) { count("已完成") == 3 && count("制作中断") == 30 }
        waitFor("制作中").performClick()
        compose.waitUntil(5_000) { count("制作中断") == 0 && count("还没有作品，去创作一个吧") == 1 }
        compose.onAllNodesWithText("已完成", useUnmergedTree = true)[0].performClick()
        compose.waitUntil(5_000) { count("制作中断") == 0 && count("动态表情") == 2 }
        // Refreshed, the first page matches nothing; the next page is still fetched.
        runBlocking { ApiClient.deleteTask(older.id, token) }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitUntil(10_000) { count("动态表情") == 1 && count("还没有作品，去创作一个吧") == 0 }
        waitFor("动态表情").performClick()
        waitFor("作品已交付")
    }

    @Test
    fun detailPollsUntilDeliveredAndOpensTheViewer() {
        val token = signedIn()
        task(token, true)
        launch()
        waitFor("记录").performClick()
        waitFor("动态表情").performClick()
        // Opened while still queued or in the making, the detail follows the task to its delivery.
        waitFor("作品已交付", 20_000)
        waitFor("制作完成")
        // The delivered image is the last clickable node without text (the header's back arrow comes first).
        val image = hasClickAction() and !hasText("", substring = true)
        compose.onAllNodes(image).onLast().performClick()
        compose.onAllNodes(isDialog()).assertCountEquals(1)
        compose.onNode(isDialog()).performClick()
        compose.onAllNodes(isDialog()).assertCountEquals(0)
        compose.onAllNodes(image).onLast().performClick()
        compose.onAllNodes(isDialog()).assertCountEquals(1)
        Espresso.pressBack()
        compose.onAllNodes(isDialog()).assertCountEquals(0)
        waitFor("作品已交付")
    }

    @Test
    fun deliveredTaskSharesAndExportsThePack() {
        val token = signedIn()
        val t = task(token, true)
        awaitStatus(token, t.id, "delivered")
        launch()
        waitFor("记录").performClick()
        waitFor("动态表情").performClick()
        waitFor("分享").performClick()
        compose.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        val share = startedIntent()
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.nb.hicici.fileprovider", uri.authority)
        waitFor("导出微信表情规格").performClick()
        compose.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        assertEquals("application/zip", startedIntent().type)
        waitFor("保存到相册").performClick()
        waitFor("已保存 1 张到相册")
    }

    @Test
    fun worksTasksPageRetriesAndDeletesBySwipe() {
        val token = signedIn()
        val good = task(token, true)
        val bad = task(token, false)
        awaitStatus(token, good.id, "delivered")
        awaitStatus(token, bad.id, "failed")
        launch()
        waitFor("作品").performClick()
        waitFor("任务").performClick()
        waitFor("已完成")
        waitFor("上传的文件不是可识别的图片")
        waitFor("重试").performClick()
        // The retry re-queues it on the server; the file is still no image, so it fails again.
        compose.waitUntil(10_000) { runBlocking { ApiClient.task(bad.id, token) }.events.size > 2 }
        // A row is wider than its title: the swipe runs across the row.
        waitFor("动态表情").performTouchInput { swipeLeft(startX = centerX + 200f, endX = centerX - 100f) }
        waitFor("删除").performClick()
        waitFor("删除这个任务？")
        compose.onAllNodesWithText("删除", useUnmergedTree = true)[0].performClick()
        compose.waitUntil(10_000) { runBlocking { ApiClient.tasks(token) }.size == 1 }
    }
}
