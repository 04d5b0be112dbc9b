/*
 * Exercises the main shell around the link bar: platform detection, the supported-links screen
 * reached from the empty view, download history, theme settings, the corner button's
 * swipe-to-paste mode, and the generator cards. Tests act on semantics nodes found by text or
 * content description. They read SharedPreferences and the clipboard directly, and sample a
 * rendered pixel to check the AMOLED background.
 */
package com.nordatix.downloader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordatix.downloader.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The same corner button's content descriptions in its two modes; a horizontal swipe switches
     * between them.
     */
    private val settingsButton = "Settings - Swipe right to switch to clipboard"
    private val pasteButton = "Paste from clipboard - Swipe left to switch to settings"

    @Before
    fun service() {
        TestService.start()
    }

    @Test
    fun linkIsDetectedAndEmptyViewOpensSupportedLinks() {
        // Typing a TikTok short link, without loading it, must already show the platform name.
        rule.onNode(hasSetTextAction()).performTextReplacement("https://vm.tiktok.com/ZMabc/")
        rule.onNodeWithText("TikTok").assertIsDisplayed()
        rule.load("https://example.com/watch")
        rule.onNodeWithText("Unsupported URL").assertIsDisplayed()

        // Matches a clickable node with no text, description or editable text; onNode requires
        // exactly one such node on screen.
        val emptyView = SemanticsMatcher("the empty view's cloud") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config
        }
        rule.onNode(emptyView).performClick()
        rule.onNodeWithText("Supported Links").assertIsDisplayed()
        rule.onNodeWithText("Twitter / X").assertExists()
        // Back returns to the main screen with the earlier error still shown.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Unsupported URL").assertIsDisplayed()
    }

    @Test
    fun downloadsAreRecordedInHistory() {
        // nanoTime makes each link unique, so the entries found are the ones this run created.
        val link = "https://www.instagram.com/p/History${System.nanoTime()}/"
        rule.load(link)
        rule.awaitText("VIDEO 1")
        rule.onAllNodesWithContentDescription("Download").onFirst().performClick()
        val threadsLink = "https://www.threads.net/@someone/post/History${System.nanoTime()}"
        rule.load(threadsLink)
        rule.awaitText("Type: image")
        rule.onAllNodesWithContentDescription("Download").onFirst().performClick()

        rule.onNodeWithContentDescription("history").performClick()
        rule.onAllNodesWithText("INSTAGRAM •", substring = true).onFirst().assertExists()
        rule.onAllNodesWithText("THREADS •", substring = true).onFirst().assertExists()
        // The first Copy URL belongs to the newest entry, so the Threads link must be copied.
        rule.onAllNodesWithContentDescription("Copy URL").onFirst().performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(threadsLink, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        // Excluding editable text skips the URL bar. Clicking the history entry must put its
        // Instagram link back into the bar.
        rule.onNode(hasText(link) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)).performClick()
        rule.onNode(hasSetTextAction()).assert(hasText(link))

        rule.onNodeWithContentDescription("history").performClick()
        // A left swipe on the entry deletes it, and the wait allows the removal to finish.
        rule.onNodeWithText(link).performTouchInput { swipeLeft() }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(link)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsToggleAndRestyle() {
        // The activity-scoped SettingsViewModel is read so its state can be checked alongside the
        // stored preference.
        val settings = ViewModelProvider(rule.activity)[SettingsViewModel::class.java]
        val prefs = rule.activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        rule.onNodeWithContentDescription(settingsButton).performClick()
        rule.onNodeWithText("Dark mode").performClick()
        rule.waitForIdle()
        assertTrue(settings.uiState.value.isDarkThemeEnabled)
        assertTrue(prefs.getBoolean("dark_theme_enabled", false))

        // The Settings entry leads to the AMOLED black and Card tint switches.
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("AMOLED black").performClick()
        rule.onNodeWithText("Card tint").performClick()
        rule.waitForIdle()
        assertTrue(prefs.getBoolean("amoled_theme_enabled", false))
        // Reading with a default of true means a missing key fails the check, so card tint must be
        // stored as false.
        assertTrue(!prefs.getBoolean("card_tint_enabled", true))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("No content yet").assertIsDisplayed()
        // With AMOLED on, the sampled background must be pure black.
        assertEquals(Color.BLACK, backgroundPixel())

        rule.onNodeWithContentDescription(settingsButton).performClick()
        // Choosing Light mode must also store AMOLED as off, and the background must stop being
        // black.
        rule.onNodeWithText("Light mode").performClick()
        rule.waitForIdle()
        assertTrue(!prefs.getBoolean("amoled_theme_enabled", true))
        assertTrue(backgroundPixel() != Color.BLACK)
    }

    @Test
    fun settingsButtonSwipedRightPastesAndClears() {
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.pinterest.com/pin/77/"))
        // An 80-pixel drag to the right turns the settings button into the paste button.
        rule.onNodeWithContentDescription(settingsButton).performTouchInput {
            down(center)
            moveBy(Offset(80f, 0f))
            up()
        }
        rule.waitForIdle()
        // Pasting loads the clipboard's Pinterest link, so its PIN 77 result appears and the bar
        // holds the link.
        rule.onNodeWithContentDescription(pasteButton).performClick()
        rule.awaitText("PIN 77")
        rule.onNode(hasSetTextAction()).assert(hasText("https://www.pinterest.com/pin/77/"))

        // Long-pressing the paste button must clear the bar and the result, bringing the empty
        // view back.
        rule.onNodeWithContentDescription(pasteButton).performTouchInput { longClick() }
        rule.onNodeWithText("No content yet").assertIsDisplayed()
    }

    @Test
    fun generatorCardsOpenTheirScreens() {
        rule.onNodeWithContentDescription("quick").performClick()
        // Each card name maps to the title its screen shows; after each one, Back must return to
        // the Generators list.
        val screens = mapOf("PixAI" to "PixAI Generator", "Kusa" to "Kusa Generator", "Piclumen" to "Piclumen Generator", "Krea" to "Krea Generator")
        for ((card, title) in screens) {
            rule.onNodeWithText(card).performClick()
            rule.onNodeWithText(title).assertIsDisplayed()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Generators").assertIsDisplayed()
        }
    }

    /** A pixel of the main screen's background, left of the empty view. */
    private fun backgroundPixel(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // x = 4 at half height samples the far left edge, beside the empty view, so the pixel is
        // the screen background.
        return bitmap.getPixel(4, view.height / 2)
    }
}
