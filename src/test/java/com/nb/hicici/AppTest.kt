package com.nb.hicici

import android.content.Context
import android.util.Base64
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nb.hicici.net.ApiClient
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Runs MainActivity against the stub server, as its users run it. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Compose's main-thread dispatcher is static and outlives the test. A dispatch that it posted to
     * the main looper late in the previous test never runs once Robolectric has reset the looper and
     * its clock, and the dispatcher waits for it for good: global snapshot changes are then never
     * applied and Compose never gets idle. Running its dispatch callback once more hands on what it
     * still holds.
     */
    @Before
    fun restartComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
    }

    @Before
    fun pointAtStub() {
        StubServer.use()
        // The lifecycle library keeps the first test's Application in a static field; a Session made
        // from it would read that test's saved token.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's cache folder as its root; later tests' files lie outside it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    /** A phone number no other test has used. */
    protected fun newAccount(): String = "13" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')

    /** Registers an account on the server and saves its token where the app keeps it; returns the token. */
    protected fun signedIn(nickname: String = "测试用户", account: String = newAccount()): String = runBlocking {
        ApiClient.register(account, PASSWORD, nickname)
        val token = ApiClient.login(account, PASSWORD).first
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hicici", Context.MODE_PRIVATE)
            .edit().putString("access_token", token).commit()
        token
    }

    /** How many nodes show exactly [text]. */
    protected fun count(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    protected fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] shows (substring match), then returns its first node. */
    protected fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst()
    }

    protected companion object {
        const val PASSWORD = "secret123"

        /** An 8×8 PNG, the image the tests upload and pick. */
        val png: ByteArray = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGP43+CAFTEMLQkA2g1vwT86DrUAAAAASUVORK5CYII=", Base64.DEFAULT)
    }
}
