/*
 * Checks how GenerationTask reads a task's JSON: which assets form the gallery for each type,
 * which URLs count as outputs and thumbnail, which message explains a failure, and how events are
 * condensed for display. Every case is parsed straight from a JSON string built by the two
 * helpers, with no server.
 */
package com.nb.hicici

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.GenerationTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the task screens rest on: where each type's images are, the thumbnail, the error and the events. */
@RunWith(AndroidJUnit4::class)
class GenerationTaskTest {
    /**
     * The text in more is pasted after assets inside the object, so it must start with a comma;
     * every task built here is delivered.
     */
    private fun task(type: String, assets: String, more: String = "") =
        GenerationTask.from(JSONObject("""{"id": "t1", "type": "$type", "status": "delivered", "assets": $assets $more}"""))

    private fun event(status: String, message: String = "") = """{"status": "$status", "at": "2026-01-01T10:00:00", "message": "$message"}"""

    @Test
    fun galleryFollowsTheType() {
        val both = """{"gif": "/outputs/t1/a.gif", "gifs": ["/outputs/t1/1.gif", "/outputs/t1/2.gif"]}"""
        // scene_emoji and grid_video take the gifs list and dynamic_emoji the single gif;
        // creative_sticker takes its cutouts and falls back to the sheet when there are none.
        assertEquals(listOf("/outputs/t1/1.gif", "/outputs/t1/2.gif"), task("scene_emoji", both).galleryPaths)
        assertEquals(listOf("/outputs/t1/1.gif", "/outputs/t1/2.gif"), task("grid_video", both).galleryPaths)
        assertEquals(listOf("/outputs/t1/a.gif"), task("dynamic_emoji", both).galleryPaths)
        assertEquals(listOf("/outputs/t1/c.png"), task("creative_sticker", """{"cutout_paths": ["/outputs/t1/c.png"], "sheet": "/outputs/t1/s.png"}""").galleryPaths)
        assertEquals(listOf("/outputs/t1/s.png"), task("creative_sticker", """{"sheet": "/outputs/t1/s.png"}""").galleryPaths)
        // Outputs: every asset but the source, keys in order, only served paths.
        assertEquals(
            listOf("/outputs/t1/a.gif", "/outputs/t1/1.gif", "/outputs/t1/2.gif").map(ApiClient::absolute),
            task("scene_emoji", """{"source": "/uploads/u/s.png", "note": "x", "gifs": ["/outputs/t1/1.gif", "/outputs/t1/2.gif"], "gif": "/outputs/t1/a.gif"}""").outputUrls,
        )
    }

    @Test
    fun thumbnailIsTheGalleryThenOutputThenAnImageSource() {
        // The gallery wins even when an image source is present; next comes any other served
        // output; an image source is the last resort, and a source ending in .MP4 gives no
        // thumbnail at all.
        assertEquals(ApiClient.absolute("/outputs/t1/a.gif"), task("dynamic_emoji", """{"gif": "/outputs/t1/a.gif"}""", """, "source": "/uploads/u/s.png"""").thumbnailUrl)
        assertEquals(ApiClient.absolute("/outputs/t1/x.png"), task("dynamic_emoji", """{"other": "/outputs/t1/x.png"}""").thumbnailUrl)
        assertEquals(ApiClient.absolute("/uploads/u/s.png"), task("dynamic_emoji", "{}", """, "source": "/uploads/u/s.png"""").thumbnailUrl)
        assertNull(task("video_to_gif", "{}", """, "source": "/uploads/u/s.MP4"""").thumbnailUrl)
    }

    @Test
    fun errorMessageAndDisplayEvents() {
        val events = """, "events": [${event("queued", "排队")}, ${event("generating", "开工")}, ${event("generating")}, ${event("failed", "坏了")}, ${event("delivered")}]"""
        val t = task("dynamic_emoji", "{}", events)
        // The failed event's message explains the error; qc_issues, when present, take its place,
        // and a task with no events has no message.
        assertEquals("坏了", t.errorMessage)
        assertEquals("质检未过", task("dynamic_emoji", "{}", """$events, "qc_issues": ["质检未过"]""").errorMessage)
        assertNull(task("dynamic_emoji", "{}").errorMessage)
        // A run of one title keeps its latest event.
        assertEquals(listOf("排队中", "制作中", "制作中断", "制作完成"), t.displayEvents.map { it.displayTitle })
        // Five events give four entries: the two generating events merge, and the one kept is the
        // later event with the empty message, not the first one's.
        assertEquals("", t.displayEvents[1].message)
    }
}
