/*
 * Test helpers that drive MainActivity through its compose rule. They type and load a link, wait
 * for text that only appears after a network reply, and read what was handed to the system
 * DownloadManager through Robolectric's shadow.
 */
package com.nordatix.downloader

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Star-projected, so the helpers accept any compose rule whose activity is MainActivity.
 */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Types a link into the URL bar and loads it. */
fun AppRule.load(link: String) {
    onNode(hasSetTextAction()).performTextReplacement(link)
    onNodeWithContentDescription("Load").performClick()
}

/** Waits for the service's reply: the network answers off the main thread. */
fun AppRule.awaitText(text: String, substring: Boolean = false) {
    waitUntil(10_000) {
        // Idling the main looper on every poll lets results posted from background threads reach
        // the UI before the semantics tree is checked.
        ShadowLooper.idleMainLooper()
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** The DownloadManager requests enqueued so far, oldest first: source URL and file name. */
fun enqueuedDownloads(context: Context): List<Pair<String, String>> {
    val manager = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    // Request ids are probed upward from 0, and ids with no request are skipped. Probing stops
    // after 10,000 ids, and the result is cut to requestCount. For example, requests with ids 0
    // and 2 and a count of 2 return both, in id order.
    return generateSequence(0L) { it + 1 }.take(10_000).mapNotNull { manager.getRequest(it) }
        .take(manager.requestCount).map { shadowOf(it).uri.toString() to shadowOf(it).destination.lastPathSegment.orEmpty() }
        .toList()
}
