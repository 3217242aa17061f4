package com.nb.hicici

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.espresso.action.ViewActions
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.nb.hicici.net.ApiClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start, register, log in, legal pages, profile, settings and account deletion. */
class AccountJobsTest : AppTest() {
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hicici", Context.MODE_PRIVATE)
    private val fields get() = compose.onAllNodes(hasSetTextAction())

    /** The form's submit button (the second node with [label]; the first is the mode tab). */
    private fun submit(label: String) = compose.onAllNodesWithText(label)[1]
    private val agreeBox get() = compose.onNode(hasClickAction() and hasAnySibling(hasText("我已阅读", substring = true)) and !hasText("", substring = true))
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).onFirst()
    private fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** With no saved token the login form shows: the register and log-in tests start there. */
    @Test
    fun startChecksTheSavedToken() {
        prefs.edit().putString("access_token", "unknown").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("欢迎来到你的小宇宙")
            assertNull(prefs.getString("access_token", null))
        }
        val token = signedIn("老用户")
        // Unreachable, the server cannot say that the token is invalid: it is kept for the next start.
        System.setProperty("hicici.api.base", StubServer.address.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort })
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("欢迎来到你的小宇宙")
            assertEquals(token, prefs.getString("access_token", null))
        }
        StubServer.use()
        launch()
        waitFor("首页")
        waitFor("我的").performClick()
        waitFor("老用户")
    }

    @Test
    fun registerSignsInWithTheNickname() {
        val account = newAccount()
        launch()
        waitFor("注册").performClick()
        fields[0].performTextInput("1234")
        waitFor("请输入正确的手机号或邮箱")
        fields[1].performTextInput("新昵称")
        fields[2].performTextInput(PASSWORD)
        agreeBox.performScrollTo().performClick()
        submit("注册").assertHasNoClickAction()
        fields[0].performTextReplacement(account)
        gone("请输入正确的手机号或邮箱")
        agreeBox.performScrollTo().performClick()
        submit("注册").assertHasNoClickAction()
        agreeBox.performScrollTo().performClick()
        submit("注册").performClick()
        waitFor("首页")
        waitFor("我的").performClick()
        waitFor("新昵称")
        assertEquals("新昵称", runBlocking { ApiClient.login(account, PASSWORD).second.nickname })
    }

    @Test
    fun logInShowsTheServerMessageOnAWrongPassword() {
        val account = newAccount()
        runBlocking { ApiClient.register(account, PASSWORD, "登录用户") }
        launch()
        waitFor("输入账号")
        fields[0].performTextInput(account)
        fields[1].performTextInput("wrong-password")
        agreeBox.performScrollTo().performClick()
        submit("登录").performClick()
        waitFor("账号或密码错误")
        fields[1].performTextReplacement(PASSWORD)
        submit("登录").performClick()
        waitFor("我的").performClick()
        waitFor("登录用户")
    }

    @Test
    fun legalPagesOpenFromTheLoginFormAndSettings() {
        launch()
        // The two links of the agreement sentence (zero-sized under Robolectric's fonts, so their click action is used).
        val links = compose.onAllNodes(hasClickAction() and hasParent(hasText("我已阅读", substring = true)), useUnmergedTree = true)
        waitFor("欢迎")
        links[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor(TERMS_SECTIONS[0].first)
        Espresso.pressBack()
        gone(TERMS_SECTIONS[0].first)
        links[1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor(PRIVACY_SECTIONS[0].first)
        Espresso.pressBack()
        gone(PRIVACY_SECTIONS[0].first)
        agreeBox.performScrollTo().performClick()
        // The same pages from settings, after signing in.
        val account = newAccount()
        runBlocking { ApiClient.register(account, PASSWORD, "读者") }
        fields[0].performTextInput(account)
        fields[1].performTextInput(PASSWORD)
        submit("登录").performClick()
        waitFor("我的").performClick()
        waitFor("设置").performClick()
        waitFor("隐私协议").performClick()
        waitFor(PRIVACY_SECTIONS[0].first)
        Espresso.pressBack()
        waitFor("用户服务协议").performClick()
        waitFor(TERMS_SECTIONS[0].first)
        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        waitFor("删除账号")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // A text field in a dialog never settles under Robolectric when the window is wider than 320dp
    // (robolectric/robolectric#8460); the nickname dialog has one.
    @Config(qualifiers = "w320dp-h891dp")
    fun profileEditsNicknameAndAvatarRefreshesAndSignsOut() {
        val token = signedIn("旧昵称")
        launch()
        waitFor("我的").performClick()
        waitFor("旧昵称").performClick()
        inDialog("旧昵称").performTextReplacement("新的昵称")
        inDialog("保存").performClick()
        waitFor("新的昵称")
        assertEquals("新的昵称", runBlocking { ApiClient.me(token).nickname })

        // The avatar: picker → crop → upload → the picked (red) image shows.
        val avatar = compose.onNode(hasClickAction() and hasAnySibling(hasText("表情豆")) and !hasText("", substring = true))
        avatar.performClick()
        pickImage(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) })
        waitFor("确定").performClick()
        compose.waitUntil(15_000) { runBlocking { ApiClient.me(token).avatar }.isNotEmpty() }
        compose.waitUntil(15_000) { pixelAt(avatar).let { android.graphics.Color.red(it) > 230 && android.graphics.Color.green(it) < 30 } }

        // Pull to refresh shows a change made elsewhere.
        runBlocking { ApiClient.updateProfile(token, "别处改的", null) }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("别处改的")

        waitFor("退出登录").performClick()
        inDialog("退出登录").performClick()
        waitFor("欢迎来到你的小宇宙")
    }

    @Test
    fun deleteAccountSignsOutOrShowsTheRefusal() {
        val gone = signedIn("将被删除")
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            runBlocking { ApiClient.deleteAccount(gone) }
            waitFor("删除账号").performClick()
            inDialog("删除").performClick()
            waitFor("无法删除")
            waitFor("登录已失效")
            inDialog("好的").performClick()
            inDialog("取消").performClick()
            waitFor("关于嗨嘻嘻")
            assertEquals(gone, prefs.getString("access_token", null))
        }
        val account = newAccount()
        signedIn("删除我", account)
        launch()
        openSettings()
        waitFor("关于嗨嘻嘻").performClick()
        waitFor(ABOUT_PARAGRAPHS[0].take(10))
        Espresso.pressBack()
        waitFor("删除账号").performClick()
        inDialog("删除").performClick()
        waitFor("欢迎来到你的小宇宙")
        assertNull(prefs.getString("access_token", null))
        assertTrue(runCatching { runBlocking { ApiClient.login(account, PASSWORD) } }.isFailure)
    }

    private fun openSettings() {
        waitFor("我的").performClick()
        waitFor("设置").performClick()
    }

    /** The screen's colour at the centre of [node]. */
    private fun pixelAt(node: SemanticsNodeInteraction): Int {
        val centre = node.fetchSemanticsNode().boundsInRoot.center
        var pixel = 0
        Espresso.onView(isRoot()).perform(ViewActions.captureToBitmap { pixel = it.getPixel(centre.x.toInt(), centre.y.toInt()) })
        return pixel
    }

    /** Answers the photo picker the app has just started with [bitmap]. */
    private fun pickImage(bitmap: Bitmap) {
        compose.waitForIdle()
        val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val request = shadowOf(activity).nextStartedActivityForResult
        val file = File.createTempFile("avatar", ".png")
        file.writeBytes(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
