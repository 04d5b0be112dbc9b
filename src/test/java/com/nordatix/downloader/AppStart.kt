/*
 * Launches MainActivity under Robolectric with the test service running, and optionally loads a
 * link from a system property. It then renders the window to a PNG and prints every text it finds.
 * Text collection walks the unmerged semantics tree recursively, listing each node's own texts,
 * editable text and content descriptions before those of its children.
 */
package com.nordatix.downloader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start here (not part of the suite): MainActivity under Robolectric, with the stand-in
 * service on loopback. `-Dlink=URL` types a link and loads it. Leaves target/screen.png and prints
 * the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Service: ${TestService.start()}")
        // A missing or blank property skips loading. After Load is clicked, the test waits up to
        // 10 seconds until no indeterminate progress indicator remains.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { link ->
            rule.onNodeWithText("Paste a link").performTextReplacement(link)
            rule.onNodeWithContentDescription("Load").performClick()
            rule.waitUntil(10_000) {
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
        }
        // Advancing the rule's clock by two seconds lets timed UI work settle before idling and
        // capturing.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        val file = File("target/screen.png")
        val view = rule.activity.window.decorView
        // The bitmap is sized to the decor view. Drawing runs on the UI thread, because views are
        // drawn there.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
        println("Texts on screen:")
        // Reading the unmerged tree means texts that would merge into a parent are still reported
        // from their own nodes.
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println("  $it") }
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            children.flatMap { it.texts() }
}
