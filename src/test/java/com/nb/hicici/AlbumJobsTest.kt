package com.nb.hicici

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.nb.hicici.net.Album
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.ArtworkItem
import com.nb.hicici.net.Session
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The album list, album detail and WeChat publish; and the rules they rest on. */
class AlbumJobsTest : AppTest() {
    /** The gallery items of [n] delivered tasks. */
    private fun artworks(token: String, n: Int): List<ArtworkItem> = runBlocking {
        val ids = (1..n).map { ApiClient.createTask("dynamic_emoji", "a.png", png, "image/png", JSONObject(), token).id }
        for (i in 0 until 100) { if (ids.all { ApiClient.task(it, token).isDelivered }) break; Thread.sleep(100) }
        ids.flatMap { id -> ApiClient.task(id, token).galleryPaths.map { ArtworkItem(id, it) } }
    }

    private fun album(token: String, name: String, items: List<ArtworkItem>): Album = runBlocking {
        ApiClient.createAlbum(name, token).let { if (items.isEmpty()) it else ApiClient.addToAlbum(it.id, items, token) }
    }

    /** [waitFor] that prints every root's semantics tree when [text] never shows. */
    private fun see(text: String) = try { waitFor(text) } catch (e: Throwable) {
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
        throw e
    }

    private fun started(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    /** The chooser's inner intent, once the app has started one. */
    private fun awaitShare(): Intent {
        var chooser: Intent? = null
        compose.waitUntil(15_000) { chooser = started(); chooser != null }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun openAlbumFromWorks(name: String) {
        launch()
        waitFor("作品").performClick()
        see(name).performClick()
    }

    @Test
    fun albumListPagesManagesAndDeletes() {
        val token = signedIn()
        val albums = (1..25).map { album(token, "专辑%02d".format(it), emptyList()) }
        launch()
        waitFor("作品").performClick()
        waitFor("查看全部").performClick()
        see("专辑25")
        // The first page holds 20 (newest first); reaching its end loads the last 5.
        val grid = compose.onNode(hasScrollToIndexAction())
        grid.performScrollToIndex(19)
        grid.performScrollToNode(hasText("专辑01"))
        waitFor("管理").performClick()
        waitFor("专辑01").performClick()
        waitFor("专辑02").performClick()
        waitFor("专辑03").performClick()
        waitFor("3 已选中")
        waitFor("专辑03").performClick()
        waitFor("2 已选中").assertExists()
        compose.onAllNodesWithText("删除", useUnmergedTree = true)[0].performClick()
        waitFor("删除选中的 2 个专辑？")
        compose.onNode(hasText("删除") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Deleting leaves manage mode and drops the two cards.
        waitFor("管理")
        compose.waitUntil(5_000) { count("专辑01") == 0 && count("专辑02") == 0 && count("专辑03") == 1 }
        val left = runBlocking { ApiClient.albums(token) }.map { it.id }
        assertEquals(albums.drop(2).map { it.id }.toSet(), left.toSet())
    }

    @Test
    fun albumDetailViewsSavesExportsAndRefreshes() {
        val token = signedIn()
        val items = artworks(token, 3)
        val a = album(token, "猫猫", items.take(2))
        openAlbumFromWorks("猫猫")
        waitFor("共 2 个表情")
        compose.onAllNodesWithContentDescription("保存全部")[0].performClick()
        see("已保存 2 个到相册")
        waitFor("仅导出表情规格").performClick()
        assertEquals("application/zip", awaitShare().type)
        // Tapping an image opens the viewer.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[1].performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().size == 1 }
        Espresso.pressBack()
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // Pull to refresh shows what was added meanwhile.
        runBlocking { ApiClient.addToAlbum(a.id, items.drop(2), token) }
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(top, top + 500f, 500) }
        see("共 3 个表情")
    }

    @Test
    fun emptyAlbumDetailIsTitledWithItsNameAndOffersNoSave() {
        album(signedIn(), "空空", emptyList())
        openAlbumFromWorks("空空")
        see("这个专辑还是空的")
        assertEquals(1, count("空空"))
        assertEquals(0, compose.onAllNodesWithContentDescription("保存全部").fetchSemanticsNodes().size)
    }

    @Test
    fun wechatPublishGeneratesRemakesAndPacks() {
        val token = signedIn()
        val a = album(token, "狗狗", artworks(token, 1))
        openAlbumFromWorks("狗狗")
        waitFor("微信专辑发布").performClick()
        waitFor("打包并发送")
        // The kit is made whole on opening: the name comes from the album.
        compose.waitUntil(15_000) { count("狗狗") >= 1 && runBlocking { ApiClient.wechatPublishKit(a.id, token) }.banner.isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("新名字")
        // 制作 of the banner saves the edited text first.
        compose.onAllNodesWithText("制作", useUnmergedTree = true)[3].performScrollTo().performClick()
        waitFor("已制作")
        assertEquals("新名字", runBlocking { ApiClient.wechatPublishKit(a.id, token) }.name)
        waitFor("打包并发送").performScrollTo().performClick()
        see("已打包")
        assertEquals("application/zip", awaitShare().type)
        waitFor("已打包")
        // Back closes the publish page and stays on the album.
        Espresso.pressBack()
        compose.waitUntil(5_000) { count("打包并发送") == 0 }
        waitFor("共 1 个表情")
    }

    @Test
    fun albumFromKeepsItemsAndCountApart() {
        val json = JSONObject("""{"id":"a1","name":"n","items":[{"task_id":"t","path":"/p.png"}],"item_count":7}""")
        assertEquals(Album("a1", "n", listOf(ArtworkItem("t", "/p.png")), 7), Album.from(json))
        assertEquals(0, Album.from(JSONObject("""{"id":"a2","name":"m"}""")).itemCount)
    }

    @Test
    fun loadMoreStopsWhileLoadingOrAtTheEnd() {
        val token = signedIn()
        repeat(3) { album(token, "页$it", emptyList()) }
        val first = runBlocking { ApiClient.albumsPage(token, 2, 0) }
        val session = Session(ApplicationProvider.getApplicationContext())
        val loadingMore = mutableStateOf(true)
        val albums = mutableStateOf(first.items)
        val total = mutableStateOf(first.total)
        runBlocking { loadMore(session, loadingMore, albums, total) }
        assertEquals(2, albums.value.size)
        loadingMore.value = false
        runBlocking { loadMore(session, loadingMore, albums, total) }
        assertEquals(3, albums.value.map { it.id }.toSet().size)
        assertEquals(3, albums.value.size)
        // Once every album is loaded, nothing more is asked for.
        runBlocking { loadMore(session, loadingMore, albums, total) }
        assertEquals(3, albums.value.size)
        assertTrue(!loadingMore.value)
    }

    @Test
    fun mediaAddsTheUpdateStampToTheAddress() {
        assertNull(media("42", ""))
        assertEquals(ApiClient.absolute("/b.png") + "?t=42", media("42", "/b.png"))
        assertEquals(ApiClient.absolute("/b.png"), media("", "/b.png"))
    }
}
