package com.nb.hicici

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.Session
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The works screen's artworks page. The width stays at Robolectric's default 320dp: wider,
 * a dialog holding a text field never gets idle there (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class WorksJobTest : AppTest() {
    private fun artworks(token: String, n: Int) = runBlocking {
        val ids = (1..n).map { ApiClient.createTask("dynamic_emoji", "a.png", png, "image/png", JSONObject(), token).id }
        repeat(100) { if (ids.all { ApiClient.task(it, token).isDelivered }) return@runBlocking; Thread.sleep(100) }
    }

    /** The artworks page's grid (the pager around it scrolls sideways). */
    private val grid = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    /** The artwork cells: the grid's clickable items that carry no text. */
    private fun cells() = compose.onAllNodes(
        hasClickAction() and hasAnyAncestor(grid) and
            SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config },
    )

    @Test
    fun artworksPageMakesAlbumsMovesDeletesViewsAndRefreshes() {
        val token = signedIn()
        artworks(token, 3)
        launch()
        waitFor("作品").performClick()
        waitFor("3 个表情")
        // ＋ 新建 → the dialog → 创建 puts the album first in the strip.
        waitFor("新建").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("旅行")
        compose.onNode(hasText("创建") and hasAnyAncestor(isDialog())).performClick()
        waitFor("旅行")
        val album = runBlocking { ApiClient.albums(token) }.single()
        assertEquals("旅行", album.name)
        // 多选 two artworks → 移动到专辑 → 旅行.
        waitFor("多选").performClick()
        cells()[0].performClick()
        cells()[1].performClick()
        waitFor("2 已选中")
        waitFor("移动到专辑").performClick()
        compose.onNode(hasText("旅行") and hasAnyAncestor(isDialog())).performClick()
        waitFor("2 个项目")
        assertEquals(2, runBlocking { ApiClient.albums(token) }.single().itemCount)
        // 多选 one → 删除 hides it on the server and the count drops.
        waitFor("多选").performClick()
        cells()[2].performClick()
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        waitFor("2 个表情")
        assertEquals(2, runBlocking { ApiClient.artworks(token, 60, 0) }.total)
        // A tap opens the viewer; back closes it.
        cells()[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().size == 1 }
        Espresso.pressBack()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // Pull to refresh shows an album made meanwhile.
        runBlocking { ApiClient.createAlbum("新来的", token) }
        compose.onNode(grid).performTouchInput { swipeDown() }
        waitFor("新来的")
        assertEquals(1, count("旅行"))
    }

    @Test
    fun nextArtworkPageAppendsAndStopsAtTheTotal() {
        val token = signedIn()
        artworks(token, 3)
        val session = Session(ApplicationProvider.getApplicationContext())
        val all = runBlocking { ApiClient.artworks(token, 60, 0) }.items.map { it.item }
        val loaded = mutableStateOf(all.take(1))
        val total = mutableStateOf(3)
        val loadingMore = mutableStateOf(false)
        runBlocking { reloadArtworks(session, loadingMore, loaded, total) }
        assertEquals(all, loaded.value)
        // Once every artwork is loaded, or while a page is loading, nothing more is asked for.
        loaded.value = emptyList<ArtworkItem>() + all.take(2)
        total.value = 2
        runBlocking { reloadArtworks(session, loadingMore, loaded, total) }
        assertEquals(all.take(2), loaded.value)
        total.value = 3
        loadingMore.value = true
        runBlocking { reloadArtworks(session, loadingMore, loaded, total) }
        assertEquals(all.take(2), loaded.value)
    }
}
