/*
 * Drives the generator screens end to end from the quick tab. Each test enters fields, generates
 * against the test service, downloads the image, and checks that the history entry restores the
 * fields and can be deleted. Each test sets one distinctive field and later expects restore to
 * bring it back. Some tests also check saved preferences, or that fields survive activity
 * recreation. Prompts carry System.nanoTime so this run's history entry can be told apart from
 * entries left by earlier tests.
 */
package com.nordatix.downloader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordatix.downloader.utils.PreferencesManager
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class GeneratorJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun service() {
        // Started before every test so that generator and browser requests get answers.
        TestService.start()
    }

    /**
     * Switches to the quick tab, then opens the generator whose card shows this name.
     */
    private fun open(generator: String) {
        rule.onNodeWithContentDescription("quick").performClick()
        rule.onNodeWithText(generator).performClick()
    }

    /**
     * hasText matches a field's label or its content. So field("Prompt") finds the prompt box
     * whether it is empty or already filled.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    // Scrolled into view, a control may still lie under the floating bottom bar, so it is
    // clicked through its semantics action, as accessibility services do.
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds the node with exactly this text and taps it through tap, which scrolls it into view
     * first.
     */
    private fun click(text: String) = rule.onNodeWithText(text).tap()

    /** Generate refuses a blank prompt, then shows the stand-in's image and downloads it. */
    private fun generate(prompt: String, generator: String) {
        // Clearing the prompt first exercises the blank-prompt refusal, which must show a toast
        // instead of starting a request.
        field("Prompt").performTextReplacement("")
        click("Generate")
        assertEquals("Please enter a prompt", ShadowToast.getTextOfLatestToast())
        field("Prompt").performTextReplacement(prompt)
        click("Generate")
        // Waits for a Download button, which marks the generated image as having arrived.
        rule.awaitText("Download")
        rule.onAllNodesWithText("Download").onFirst().tap()
        rule.waitForIdle()
        // The newest enqueued file name must begin with the generator's lowercase name and an
        // underscore, for example krea_.
        assertTrue(enqueuedDownloads(rule.activity).last().second.startsWith("${generator}_"))
    }

    /** The entry of [prompt] is listed; restore puts [field] back to [value]; delete removes it. */
    private fun historyRestoresAndDeletes(prompt: String, fieldLabel: String, value: String) {
        // Excluding editable nodes keeps the prompt box from satisfying the check, so the prompt
        // must be shown in a history entry.
        rule.onAllNodes(hasText(prompt) and !hasSetTextAction()).onFirst().assertExists()
        // Changing the field first makes the restore visible: afterwards the field must hold value
        // again.
        field(fieldLabel).performScrollTo().performTextReplacement("changed")
        rule.onAllNodesWithContentDescription("Restore config").onFirst().tap()
        field(fieldLabel).assert(hasText(value))
        // Counting the Delete buttons before and after shows that exactly one entry went, whatever
        // history earlier tests left behind.
        val count = rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size
        rule.onAllNodesWithContentDescription("Delete").onFirst().tap()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size == count - 1 }
    }

    @Test
    fun krea() {
        open("Krea")
        field("Seed").performScrollTo().performTextReplacement("4242")
        val prompt = "a lighthouse ${System.nanoTime()}"
        generate(prompt, "krea")
        historyRestoresAndDeletes(prompt, "Seed", "4242")

        // Waits until the prompt is in preferences before recreating, so the new activity has it
        // to read back.
        rule.waitUntil(5_000) { PreferencesManager.getKreaPrompt(rule.activity) == prompt }
        // After recreation, the Krea screen must come back with both the prompt and the seed.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Krea").performClick()
        field("Prompt").assert(hasText(prompt))
        field("Seed").assert(hasText("4242"))
    }

    @Test
    fun kreaHistoryKeepsWhatWasSent() {
        // TestService.start returns the service's base URL, and the fake reply points its single
        // image there.
        val image = TestService.start() + "image/336699/64x64.png"
        FakeService().use { service ->
            service.body = """{"image_urls":["$image"]}"""
            // The latch holds the fake reply so the prompt can be edited while generation is in
            // progress.
            service.gate = CountDownLatch(1)
            open("Krea")
            val prompt = "a harbour at dusk ${System.nanoTime()}"
            field("Prompt").performTextReplacement(prompt)
            click("Generate")
            // Waiting for the request to reach the server ensures the edit below happens after the
            // prompt was sent.
            rule.waitUntil(5_000) { service.requests == 1 }
            field("Prompt").performTextReplacement("edited while generating")
            // Opening the latch releases the held reply.
            service.gate?.countDown()
            // Passes only if the sent prompt appears somewhere other than the edited box, which
            // means history kept the prompt that was actually sent.
            rule.awaitText(prompt)
        }
    }

    @Test
    fun piclumen() {
        open("Piclumen")
        click("Choose model")
        rule.awaitText("Piclumen Model 3")
        rule.onNodeWithText("Piclumen Model 3").tap()
        // The picked model's id must show as the chosen model.
        rule.onNodeWithText("model: piclumen-3").assertExists()
        field("Steps").performScrollTo().performTextReplacement("28")
        val prompt = "a harbour ${System.nanoTime()}"
        generate(prompt, "piclumen")
        historyRestoresAndDeletes(prompt, "Steps", "28")
        // The picked model id is also saved in preferences.
        rule.waitUntil(5_000) { PreferencesManager.getPiclumenModelId(rule.activity) == "piclumen-3" }
    }

    @Test
    fun pixaiWarnsOnceAndPagesByCursor() {
        // Resetting the warning makes the first browse show the dialog, which OK dismisses.
        PreferencesManager.resetModelsWarning(rule.activity)
        open("PixAI")
        click("Choose model")
        rule.onNodeWithText("OK").performClick()
        rule.awaitText("PixAI Model 1")
        // Switches the browser to the Most liked ordering before scrolling.
        rule.onNodeWithText("Most liked").performClick()
        rule.awaitText("PixAI Model 30")
        // Scrolls the list to index 19 and waits for Model 26 before picking it.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.awaitText("PixAI Model 26")
        rule.onNodeWithText("PixAI Model 26").tap()
        rule.onNodeWithText("model: pixai-26").assertExists()

        // Reopening the browser must go straight to the PixAI Models screen, because the warning
        // is shown only once.
        click("Choose model")
        rule.onNodeWithText("PixAI Models").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        field("Negative prompt").performScrollTo().performTextReplacement("blurry")
        val prompt = "a forest ${System.nanoTime()}"
        generate(prompt, "pixai")
        historyRestoresAndDeletes(prompt, "Negative prompt", "blurry")
    }

    @Test
    fun kusaPagesStylesWhileScrolling() {
        open("Kusa")
        click("Choose style")
        rule.awaitText("Style 1")
        // Waiting for Style 21 after scrolling to index 19 checks that scrolling fetched further
        // styles.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.awaitText("Style 21")
        rule.onNodeWithText("Style 21").tap()
        rule.onNodeWithText("style: 21").assertExists()
        // The picked style id is saved in preferences.
        rule.waitUntil(5_000) { PreferencesManager.getKusaStyleId(rule.activity) == "21" }
        click("Choose style")
        rule.awaitText("Style 1")
        // The reopened list starts again at Style 1, and index 13 holds Style 14.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(13)
        rule.onNodeWithText("Style 14").tap()
        rule.onNodeWithText("style: 14").assertExists()
        // After choosing 2, this generation must list its prompt twice in history.
        click("2")
        val prompt = "a meadow ${System.nanoTime()}"
        generate(prompt, "kusa")
        assertEquals(2, rule.onAllNodes(hasText(prompt) and !hasSetTextAction()).fetchSemanticsNodes().size)
        // Prompt is the field checked here, so restore must put the prompt back into the prompt
        // box.
        historyRestoresAndDeletes(prompt, "Prompt", prompt)
        // The last pick, 14, must replace 21 in preferences.
        rule.waitUntil(5_000) { PreferencesManager.getKusaStyleId(rule.activity) == "14" }
    }
}
