/*
 * Drives MainActivity against the stub server through home, creating a task by kind or from a
 * template, and the lucky draw, then checks balance and tasks on the server through ApiClient.
 * Images reach the app through pick, which answers the activity's picker request in Robolectric
 * instead of opening a real picker. Calls made through ApiClient behind the screen's back show how
 * the app reacts when the server's state has changed. Back presses go straight to the single
 * resumed activity on the main thread.
 */
package com.nb.hicici

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nb.hicici.net.ApiClient
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Home, create by kind, create from a template, lucky draw. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerJobsTest : AppTest() {
    /**
     * A 40×30 blue PNG; inside this class it hides the companion's 8×8 image, so every upload here
     * sends these bytes.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Home with all three parts loaded, so nothing moves under a click. */
    private fun homeLoaded() {
        waitFor("今日模板"); waitFor("免费抽卡"); waitFor("打工人语录")
        compose.waitForIdle()
    }

    /** Taps the upload area and answers the picker the app starts with [bytes]. */
    private fun pick(bytes: ByteArray) {
        waitFor("点击上传").performScrollTo().performClick()
        compose.waitForIdle()
        // Runs on the main thread, where the shadow activity is read and the result delivered;
        // single() fails unless exactly one activity is resumed, and the click must already have
        // started the picker request, hence the waitForIdle before it.
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
            val request = shadowOf(activity).nextStartedActivityForResult
            val file = File.createTempFile("picked", ".png").apply { writeBytes(bytes) }
            // The picked image comes back as a file URI to a temp file, the way a picker result
            // carries its data.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun homeShowsTodayTheListTheDrawAndTheKindsAndRefreshes() {
        val token = signedIn()
        // The daily template is read from the server first so its title can be looked for on
        // screen.
        val daily = runBlocking { ApiClient.dailyTemplate(token) }!!
        launch()
        homeLoaded()
        waitFor(daily.title)
        waitFor("仅剩")
        TaskKind.entries.forEach { waitFor(it.submitTitle) }
        runBlocking { ApiClient.templates(token) }.forEach { waitFor(it.title) }
        // Drawn elsewhere: pulling down reloads the lucky-draw status.
        runBlocking { ApiClient.luckyDrawWithImage(token, png, "lucky.png") }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("今天已经抽过啦，明天再来")
        waitFor("一键制作宫格表情").performScrollTo().performClick()
        waitFor("第一步：上传底图")
    }

    @Test
    fun createByKindChargesThePriceAndShowsARefusal() {
        val token = signedIn()
        launch()
        homeLoaded()
        waitFor("一键制作 GIF").performScrollTo().performClick()
        waitFor("上传基础图片")
        // 20 is the price with no style; choosing the style labelled 油画 raises it to 25.
        waitFor("一键制作 GIF · 20 豆").performScrollTo()
        compose.onNodeWithText("油画").performClick()
        waitFor("一键制作 GIF · 25 豆")
        pick(png)
        waitFor("换一张")
        waitFor("一键制作 GIF · 25 豆").performScrollTo().performClick()
        waitFor("任务详情")
        // 75 left after paying 25 means the new account held 100.
        assertEquals(75, runBlocking { ApiClient.me(token) }.balance)
        // Spent elsewhere down to 15: the server refuses the next one and nothing is made.
        runBlocking { repeat(3) { ApiClient.createTask("dynamic_emoji", "a.png", png, "image/png", JSONObject(), token) } }
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().onBackPressed()
        }
        homeLoaded()
        waitFor("一键制作 GIF").performScrollTo().performClick()
        pick(png)
        waitFor("换一张")
        // No style is chosen this time, so the price is back to 20.
        waitFor("一键制作 GIF · 20 豆").performScrollTo().performClick()
        waitFor("表情豆不足")
        // Three creates at 20 take 75 down to 15, below the 20 asked; the 4 tasks are the one made
        // on screen plus those three, so the refused attempt added none.
        assertEquals(4, runBlocking { ApiClient.tasks(token) }.size)
    }

    @Test
    fun pickedFileThatIsNoImageIsRefused() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Starting from Uri.EMPTY rather than null shows that a failed read clears the URI back to
        // null.
        val uri = mutableStateOf<Uri?>(Uri.EMPTY)
        val error = mutableStateOf("")
        val bytes = mutableStateOf<ByteArray?>(null)
        val file = File.createTempFile("picked", ".png").apply { writeText("not an image") }
        runBlocking { pickImage(context, Uri.fromFile(file), uri, error, bytes) }
        assertEquals(listOf(null, "图片读取失败，请换一张", null), listOf(uri.value, error.value, bytes.value))
        file.writeBytes(png)
        runBlocking { pickImage(context, Uri.fromFile(file), uri, error, bytes) }
        // With a real PNG the bytes are kept whole: their size equals the file's.
        assertEquals(png.size, bytes.value?.size)
    }

    @Test
    fun createFromTemplateRecordsTheTemplate() {
        val token = signedIn()
        launch()
        homeLoaded()
        waitFor("打工人语录").performScrollTo().performClick()
        waitFor("一张照片做出一整套带字贴纸")
        waitFor("创意贴纸")
        pick(png)
        waitFor("换一张")
        waitFor("一键制作表情 · 20 豆").performScrollTo().performClick()
        waitFor("任务详情")
        // The task made from the template carries its title, and the balance drops by the 20 shown
        // on the button.
        assertEquals("打工人语录", runBlocking { ApiClient.tasks(token) }.single().templateTitle)
        assertEquals(80, runBlocking { ApiClient.me(token) }.balance)
    }

    @Test
    fun luckyDrawRevealsTheStyleOnceADay() {
        val token = signedIn()
        launch()
        homeLoaded()
        waitFor("免费抽卡").performScrollTo().performClick()
        waitFor("份已领")
        pick(png)
        waitFor("换一张")
        waitFor("免费抽一次").performScrollTo().performClick()
        waitFor("抽中了")
        // The drawn style is only known after the draw, so its title is read from the server's one
        // task and then looked for on screen.
        val task = runBlocking { ApiClient.tasks(token) }.single()
        waitFor(task.templateTitle)
        waitFor("任务详情")
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single().onBackPressed()
        }
        waitFor("免费抽卡").performScrollTo().performClick()
        waitFor("今天已经抽过啦，明天再来")
        pick(png)
        waitFor("换一张")
        waitFor("免费抽一次").performScrollTo().performClick()
        // No text is awaited for the second tap; after idling, the server must still hold only the
        // first task.
        compose.waitForIdle()
        assertEquals(1, runBlocking { ApiClient.tasks(token) }.size)
    }

    @Test
    fun luckyDrawShowsTheServersRefusal() {
        val token = signedIn()
        launch()
        homeLoaded()
        waitFor("免费抽卡").performScrollTo().performClick()
        waitFor("仅剩")
        pick(png)
        waitFor("换一张")
        // Drawn elsewhere after the screen read the status: the server refuses this draw.
        runBlocking { ApiClient.luckyDrawWithImage(token, png, "lucky.png") }
        waitFor("免费抽一次").performScrollTo().performClick()
        // The reason under the form, and the reloaded status card's headline.
        compose.waitUntil(15_000) { count("今天已经抽过啦，明天再来") == 2 }
        // The one task is the draw made through ApiClient; the refused tap made none.
        assertEquals(1, runBlocking { ApiClient.tasks(token) }.size)
    }
}
