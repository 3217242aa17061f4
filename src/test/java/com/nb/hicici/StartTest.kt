package com.nb.hicici

import android.graphics.Bitmap
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity against the stub server. Prints what the first screen shows and saves a
 * screenshot to target/start.png (README's start command); with -Dstart.signedIn=true a saved valid
 * token starts it signed in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsToTheFirstScreen() {
        val signedIn = System.getProperty("start.signedIn") == "true"
        if (signedIn) signedIn("小嗨")
        launch()
        waitFor(if (signedIn) "首页" else "登录")
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        onView(isRoot()).perform(ViewActions.captureToBitmap { bitmap ->
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
    }
}
