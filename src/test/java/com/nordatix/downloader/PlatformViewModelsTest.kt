/*
 * Runs the six platform view models against a FakeService whose reply status and body each test
 * sets, and checks caching, empty-media handling and error messages. platforms() builds new view
 * models and wraps each in a Platform with its bound fetch method and its uiState, so every test
 * is one loop over all six. After each fetch the test blocks in settled() until the state leaves
 * Idle and Loading. It then compares the state's class name or its toString text.
 */
package com.nordatix.downloader

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordatix.downloader.viewmodel.FacebookViewModel
import com.nordatix.downloader.viewmodel.InstagramViewModel
import com.nordatix.downloader.viewmodel.PinterestViewModel
import com.nordatix.downloader.viewmodel.ThreadsViewModel
import com.nordatix.downloader.viewmodel.TikTokViewModel
import com.nordatix.downloader.viewmodel.XViewModel
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The cache, empty-media and error rules of the six platform view models. */
@RunWith(AndroidJUnit4::class)
class PlatformViewModelsTest {
    /**
     * withMedia is a reply body the platform turns into media, and withoutMedia has the same shape
     * with the media emptied. state is typed as Any, which is why the checks go by class name or
     * toString and not by state type.
     */
    private class Platform(
        val name: String,
        val withMedia: String,
        val withoutMedia: String,
        val fetch: (String) -> Unit,
        val state: StateFlow<Any>
    )

    private fun platforms(): List<Platform> {
        val instagram = InstagramViewModel()
        val tiktok = TikTokViewModel()
        val facebook = FacebookViewModel()
        val x = XViewModel()
        val pinterest = PinterestViewModel()
        val threads = ThreadsViewModel()
        /**
         * Every call makes new view models, so states never carry over from one test to another.
         * The tests also keep their link prefixes apart (link, empty, missing, unreachable), so no
         * fetch repeats a link that another test has already fetched.
         */
        return listOf(
            Platform("Instagram", """{"media":[{"type":"image","download":"d"}]}""", """{"media":[]}""", instagram::fetchInstagramMedia, instagram.uiState),
            Platform("TikTok", """{"media":[{"type":"video","url":"u"}]}""", """{"media":[]}""", tiktok::fetchTikTokMedia, tiktok.uiState),
            Platform("Facebook", """{"status":true,"media":[{"type":"photo"}]}""", """{"status":true,"media":[]}""", facebook::fetchFacebookMedia, facebook.uiState),
            Platform("X", """{"media":[{"type":"video"}]}""", """{"media":[]}""", x::fetchXMedia, x.uiState),
            Platform("Pinterest", """{"original":"o"}""", """{"original":""}""", pinterest::fetchPinterestMedia, pinterest.uiState),
            Platform("Threads", """{"media":[{"type":"image"}]}""", """{"media":[]}""", threads::fetchThreadsMedia, threads.uiState)
        )
    }

    /**
     * Any state whose class is not named Idle or Loading ends the wait, so both Success and Error
     * settle. Matching by simple name works across the six unrelated state types.
     */
    private fun StateFlow<Any>.settled() = await { it::class.simpleName != "Idle" && it::class.simpleName != "Loading" }

    @Test
    fun aFetchedLinkIsServedFromTheCache() = FakeService().use { service ->
        for (platform in platforms()) {
            // Reset on every round, since the round before left the service on 500.
            service.status = 200
            service.body = platform.withMedia
            platform.fetch("https://link/${platform.name}")
            assertEquals(platform.name, "Success", platform.state.settled()::class.simpleName)
            val requests = service.requests
            // The request record was captured just above, so with a failing status a second
            // Success can only come from the cache. The unchanged record then shows that the view
            // model made no new call.
            service.status = 500
            platform.fetch("https://link/${platform.name}")
            assertEquals(platform.name, "Success", platform.state.settled()::class.simpleName)
            assertEquals(platform.name, requests, service.requests)
        }
    }

    @Test
    fun emptyMediaIsAnErrorExceptForTikTokAndX() = FakeService().use { service ->
        for (platform in platforms()) {
            service.body = platform.withoutMedia
            platform.fetch("https://empty/${platform.name}")
            val state = platform.state.settled()
            // TikTok and X accept an empty media list as Success. The other four, including
            // Pinterest with an empty original, report an error that names the platform, for
            // example "No media found for this Threads URL".
            if (platform.name == "TikTok" || platform.name == "X") {
                assertEquals(platform.name, "Success", state::class.simpleName)
            } else {
                assertEquals("Error(message=No media found for this ${platform.name} URL)", state.toString())
            }
        }
    }

    @Test
    fun facebookNeedsStatusTrue() = FakeService().use { service ->
        val facebook = FacebookViewModel()
        // The media list is not empty here, so the Error comes from status false alone.
        service.body = """{"status":false,"media":[{"type":"photo"}]}"""
        facebook.fetchFacebookMedia("https://facebook/false")
        assertEquals(FacebookViewModel.UiState.Error("Failed to process Facebook URL"), facebook.uiState.await { it is FacebookViewModel.UiState.Error })
    }

    @Test
    fun httpErrorsAndExceptionsBecomeErrors() {
        FakeService().use { service ->
            service.status = 404
            for (platform in platforms()) {
                platform.fetch("https://missing/${platform.name}")
                // Status 404 shows up in the message as its reason phrase, Not Found.
                assertEquals(platform.name, "Error(message=Failed to fetch media: Not Found)", platform.state.settled().toString())
            }
        }
        // The address setting is saved first so that the finally block can restore it, or clear
        // it, for later tests.
        val previous = System.getProperty("downloader.api.url")
        // Nothing listens on port 1 of loopback, so every connection fails and each view model
        // reports a network error. Only the prefix is checked because the rest of the text comes
        // from the exception.
        System.setProperty("downloader.api.url", "http://127.0.0.1:1/")
        try {
            for (platform in platforms()) {
                platform.fetch("https://unreachable/${platform.name}")
                val message = platform.state.settled().toString()
                assertTrue(message, message.startsWith("Error(message=Network error: "))
            }
        } finally {
            if (previous == null) System.clearProperty("downloader.api.url") else System.setProperty("downloader.api.url", previous)
        }
    }
}
