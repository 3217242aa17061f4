/*
 * Checks without a server how DailyTemplate picks its preview and list images, when
 * LuckyDrawStatus allows a draw, and which headline luckyDrawHeadline gives. The base address is
 * set to a fixed host before each test, so relative paths come back as absolute URLs on it.
 */
package com.nb.hicici

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nb.hicici.net.DailyTemplate
import com.nb.hicici.net.LuckyDrawStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that home, creating and the lucky draw rest on: template images, whether a draw is allowed, the status card's headline. */
@RunWith(AndroidJUnit4::class)
class StickerRulesTest {
    @Before
    fun base() {
        System.setProperty("hicici.api.base", "http://h.test")
    }

    /**
     * Only the type, cover and sample vary; the other arguments stay fixed.
     */
    private fun template(type: String, cover: String, sample: String) =
        DailyTemplate("t", "标题", "", "", type, cover, sample, 10, 1.0)

    /**
     * claimed is derived so that claimed plus remaining equals the total of 20; remaining 3 gives
     * 17 claimed.
     */
    private fun status(enabled: Boolean = true, drawn: Boolean = false, remaining: Int = 3) =
        LuckyDrawStatus(enabled, drawn, remaining, total = 20, claimed = 20 - remaining)

    @Test
    fun previewIsTheSampleUnlessItIsAVideo() {
        assertEquals("http://h.test/s.png", template("dynamic_emoji", "/c.png", "/s.png").previewUrl)
        // A video sample, matched regardless of case, falls back to the cover, as does an empty
        // one; with both empty the preview is empty, and a full URL is kept as it is.
        assertEquals("http://h.test/c.png", template("dynamic_emoji", "/c.png", "/clip.MP4").previewUrl)
        assertEquals("http://h.test/c.png", template("dynamic_emoji", "/c.png", "/clip.mov").previewUrl)
        assertEquals("http://h.test/c.png", template("dynamic_emoji", "/c.png", "").previewUrl)
        assertEquals("", template("dynamic_emoji", "", "").previewUrl)
        assertEquals("https://cdn.test/s.gif", template("dynamic_emoji", "", "https://cdn.test/s.gif").previewUrl)
    }

    @Test
    fun listImageIsTheCoverForStickersOnly() {
        // creative_sticker lists its cover even when the sample is a still image; other types list
        // the preview, which for a video sample is the cover too.
        assertEquals("http://h.test/c.png", template("creative_sticker", "/c.png", "/s.png").listImageUrl)
        assertEquals("http://h.test/s.png", template("scene_emoji", "/c.png", "/s.png").listImageUrl)
        assertEquals("http://h.test/c.png", template("video_to_gif", "/c.png", "/s.mp4").listImageUrl)
    }

    @Test
    fun aDrawNeedsAnOpenUndrawnDayWithPlacesLeft() {
        // A draw needs enabled, not yet drawn and remaining above zero; an empty JSON reads as not
        // allowed.
        assertTrue(status().canDraw)
        assertFalse(status(enabled = false).canDraw)
        assertFalse(status(drawn = true).canDraw)
        assertFalse(status(remaining = 0).canDraw)
        assertFalse(status(remaining = -1).canDraw)
        assertFalse(LuckyDrawStatus.from(JSONObject()).canDraw)
        assertTrue(LuckyDrawStatus.from(JSONObject("""{"enabled":true,"drawn_today":false,"remaining":1}""")).canDraw)
    }

    @Test
    fun headlineChecksClosedThenDrawnThenEmpty() {
        assertEquals("正在看今天还剩多少…", luckyDrawHeadline(null))
        // Closed wins over drawn and empty, and drawn wins over empty; the open case puts total
        // 20, claimed 17 and remaining 3 into the line.
        assertEquals("今日手气暂未开放", luckyDrawHeadline(status(enabled = false, drawn = true, remaining = 0)))
        assertEquals("今天已经抽过啦，明天再来", luckyDrawHeadline(status(drawn = true, remaining = 0)))
        assertEquals("今天的名额已经抽完啦", luckyDrawHeadline(status(remaining = 0)))
        assertEquals("今天的名额已经抽完啦", luckyDrawHeadline(status(remaining = -2)))
        assertEquals("今日 20 份已领 17，仅剩 3 个", luckyDrawHeadline(status()))
    }
}
