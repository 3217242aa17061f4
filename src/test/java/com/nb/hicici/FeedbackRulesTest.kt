/*
 * Checks without a server how Feedback reads the server's feedback JSON, when it allows a
 * follow-up, and how toUploadJpeg shrinks and encodes a bitmap. Feedback objects are built
 * straight from JSONObjects, and bitmaps are made in memory under native graphics, so encoding and
 * decoding really run.
 */
package com.nb.hicici

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nb.hicici.net.Feedback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The rules under the feedback job: the server's feedback JSON, when a follow-up is allowed, the screenshot upload. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackRulesTest {
    /**
     * Builds a feedback whose messages get ids m0, m1… and the given senders in order; with no
     * senders the messages array is empty.
     */
    private fun withSenders(vararg senders: String) = Feedback.from(JSONObject().put("id", "f").put("messages",
        JSONArray(senders.mapIndexed { i, s -> JSONObject().put("id", "m$i").put("sender", s).put("content", "c$i") })))

    @Test
    fun feedbackFromReadsFieldsAndFallsBack() {
        val fb = Feedback.from(JSONObject("""{"id":"f1","category":"suggestion","content":"卡住了","images":["/uploads/u/a.jpg"],
            "status":"replied","messages":[{"id":"m1","sender":"staff","content":"已修复"},{"id":"m2","sender":"user","content":"好"}]}"""))
        assertEquals(listOf("功能建议", "卡住了", "replied"), listOf(fb.categoryLabel, fb.content, fb.status))
        assertEquals(listOf("已修复" to true, "好" to false), fb.messages.map { it.content to it.isStaff })
        assertTrue(fb.imageUrls.single().matches(Regex("https?://[^/]+/uploads/u/a.jpg")))
        // An unknown category is kept as given while its label falls back; missing status, images
        // and messages default to pending and empty lists.
        val bare = Feedback.from(JSONObject("""{"id":"f2","category":"bogus"}"""))
        assertEquals(listOf("bogus", "其他", "pending", 0, 0), listOf(bare.category, bare.categoryLabel, bare.status, bare.images.size, bare.messages.size))
        // A missing id is not defaulted: from throws instead.
        assertThrows(JSONException::class.java) { Feedback.from(JSONObject("""{"messages":[]}""")) }
    }

    @Test
    fun followUpNeedsAStaffMessage() {
        // Sender matching is case-sensitive: "Staff" does not count as staff, so of the four lists
        // only the last one allows a follow-up.
        assertEquals(listOf(false, false, false, true),
            listOf(withSenders(), withSenders("user"), withSenders("Staff", "user"), withSenders("user", "staff")).map { it.canFollowUp })
    }

    @Test
    fun uploadJpegFitsTheLongerSideInto1280() {
        fun sent(w: Int, h: Int): Pair<Int, Int> {
            val bytes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).toUploadJpeg()
            // FF D8 is the JPEG start-of-image marker.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }
        }
        // 4000×3000 scales by 1280/4000 to 1280×960; 1999×3000 scales by 1280/3000 to 852.9 wide,
        // which is cut to 852; sides already within 1280 are left as they are.
        assertEquals(1280 to 960, sent(4000, 3000))
        assertEquals(852 to 1280, sent(1999, 3000))
        assertEquals(1280 to 1280, sent(1280, 1280))
        assertEquals(300 to 20, sent(300, 20))
    }
}
