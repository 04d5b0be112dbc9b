/*
 * Runs each supported platform's link flow against the test service and checks what reaches
 * DownloadManager. The shared platformJob helper covers the error path with a bad link, downloads
 * one card, queues everything from the download tab, and returns the queued source URLs for
 * platform-specific checks. A few tests use FakeService instead, to serve a hand-made reply.
 */
package com.nordatix.downloader

import android.app.DownloadManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PlatformJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun service() {
        TestService.start()
    }

    /**
     * A failing link shows its error with Retry; the platform's link lists the stand-in's media;
     * a card's download enqueues the platform's file name; the selected download tab queues all.
     */
    private fun platformJob(
        badLink: String, link: String, seen: String, download: () -> Unit, cardFile: String, allFile: String = cardFile.substringBefore('_')
    ): List<String> {
        rule.load(badLink)
        // The bad link gets a Not Found reply, which must show as this error together with a Retry
        // button.
        rule.awaitText("Failed to fetch media: Not Found")
        rule.onNodeWithText("Retry").assertExists()

        rule.load(link)
        rule.awaitText(seen)
        download()
        rule.waitForIdle()
        val card = enqueuedDownloads(rule.activity)
        // At this point only the card's download has been queued.
        assertEquals(1, card.size)
        assertTrue(card.single().second, card.single().second.startsWith(cardFile))

        rule.onNodeWithContentDescription("download").performClick()
        rule.waitForIdle()
        // drop(1) skips the card's request. allFile defaults to cardFile up to its first
        // underscore; for example, instagram_video_ gives instagram.
        val all = enqueuedDownloads(rule.activity).drop(1)
        assertTrue(all.isNotEmpty())
        // The toast's count must equal the number of requests the tab added.
        assertEquals("Queued ${all.size} downloads", ShadowToast.getTextOfLatestToast())
        assertTrue(all.all { it.second.startsWith(allFile) })
        return all.map { it.first }
    }

    private fun clickFirstDownload() = rule.onAllNodesWithContentDescription("Download").onFirst().performClick()

    @Test
    fun instagram() {
        platformJob("https://www.instagram.com/p/", "https://www.instagram.com/p/Abc123/", "VIDEO 1", ::clickFirstDownload, "instagram_video_")

        // Downloads cancelled from their notification leave the system's list; their buttons are free again.
        rule.onAllNodesWithContentDescription("Download").assertCountEquals(0)
        // Removing ids 0 to 99 clears every request this test queued, the way cancelling from the
        // notification would.
        rule.activity.getSystemService(DownloadManager::class.java)!!.remove(*LongArray(100) { it.toLong() })
        // A second of compose time passes before checking that a Download button is back.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onAllNodesWithContentDescription("Download").onFirst().assertExists()
    }

    @Test
    fun tiktok() {
        platformJob("https://www.tiktok.com/", "https://www.tiktok.com/@nordatix/video/7312", "TikTok post 7312", ::clickFirstDownload, "tiktok_video_")
    }

    @Test
    fun facebookPicksTheHighestBitrate() {
        val all = platformJob(
            "https://www.facebook.com/watch/", "https://www.facebook.com/share/v/Fb42/", "Facebook post Fb42",
            { rule.onAllNodesWithText("HD").onFirst().performClick() }, "facebook_video_"
        )
        // Every queued .mp4 source must be the hd variant; sources that are not .mp4 are not
        // checked.
        assertTrue(all.filter { it.endsWith(".mp4") }.all { it.endsWith("hd.mp4") })
    }

    @Test
    fun xPicksTheHighestQuality() {
        val all = platformJob("https://x.com/", "https://x.com/nordatix/status/1801", "VIDEO", ::clickFirstDownload, "x_video_")
        // Every queued X source must be the 720 variant.
        assertTrue(all.all { it.endsWith("720.mp4") })
    }

    @Test
    fun xPhotosWithoutLinksAreSavedAsImages() {
        val image = TestService.start() + "image/336699/64x64.png"
        FakeService().use { service ->
            service.body = """{"thumbnail":"$image","media":[{"type":"photo","variants":[{"url":"$image","mimeType":"image/jpeg"}]},{"type":"photo"}]}"""
            rule.load("https://x.com/nordatix/status/42")
            rule.awaitText("Image not available")
            // Both photos are listed, but only the one without a variant shows the placeholder.
            rule.onAllNodesWithText("PHOTO").assertCountEquals(2)
            rule.onAllNodesWithText("Image not available").assertCountEquals(1)
            clickFirstDownload()
            rule.onNodeWithContentDescription("download").performClick()
            rule.waitForIdle()
            val files = enqueuedDownloads(rule.activity).map { it.second }
            // The card download and the tab give two requests together, so the photo without a
            // variant is queued too, and both are named x_photo_ with a .jpg ending.
            assertEquals(2, files.size)
            assertTrue(files.toString(), files.all { it.startsWith("x_photo_") && it.endsWith(".jpg") })
        }
    }

    @Test
    fun pinterest() {
        // The card's file is named after the pin title, Pin 5150.png, while files queued from the
        // tab start with pinterest_.
        platformJob("https://www.pinterest.com/", "https://www.pinterest.com/pin/5150/", "PIN 5150", ::clickFirstDownload, "Pin 5150.png", "pinterest_")
    }

    @Test
    fun pinterestTitleStaysOneFileName() {
        val image = TestService.start() + "image/336699/64x64.png"
        FakeService().use { service ->
            service.body = """{"media_type":"image","title":"Cats/Dogs: which?","original":"$image"}"""
            rule.load("https://www.pinterest.com/pin/77/")
            rule.awaitText("Type: image")
            clickFirstDownload()
            rule.waitForIdle()
            // Each of the slash, colon and question mark becomes an underscore, so Cats/Dogs:
            // which? gives Cats_Dogs_ which_.png.
            assertEquals("Cats_Dogs_ which_.png", enqueuedDownloads(rule.activity).single().second)
        }
    }

    @Test
    fun threads() {
        // The card prefix threads_ cut at its underscore gives threads, the prefix expected for
        // files queued from the tab.
        platformJob("https://www.threads.net/", "https://www.threads.net/@nordatix/post/Th7", "Type: image", ::clickFirstDownload, "threads_")
    }
}
