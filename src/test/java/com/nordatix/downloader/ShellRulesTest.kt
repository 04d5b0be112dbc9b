/*
 * Checks the rules beneath the main screen through MainViewModel, HistoryViewModel and
 * SettingsViewModel under Robolectric. The test Application serves as the context for both history
 * storage and shared preferences. Link typing and content loading are checked right after each
 * call on MainViewModel. History and settings are written in the background, so those tests wait
 * on the StateFlow, sleep, or idle the main looper before they read stored data back. Each check
 * ends by building a second view model, which proves the values survived in storage and not just
 * in memory.
 */
package com.nordatix.downloader

import android.app.Application
import android.content.Context
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordatix.downloader.data.HistoryEntry
import com.nordatix.downloader.data.HistoryRepository
import com.nordatix.downloader.viewmodel.HistoryViewModel
import com.nordatix.downloader.viewmodel.MainViewModel
import com.nordatix.downloader.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The rules under the main screen: link types, content loading, download history, settings. */
@RunWith(AndroidJUnit4::class)
class ShellRulesTest {
    /**
     * The Robolectric application context, shared by HistoryRepository and the settings
     * preferences.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun linkTypesNeedTheirPathAndAScheme() {
        val vm = MainViewModel()
        // A link is typed only when it has a scheme and a known post path. The Instagram stories
        // link, the link without a scheme and the Facebook group link all give the empty string,
        // while spaces around a link still allow a match.
        val cases = mapOf(
            "https://www.instagram.com/reel/Abc/" to "instagram",
            "https://www.instagram.com/stories/abc/" to "",
            "instagram.com/p/Abc/" to "",
            "https://vt.tiktok.com/ZS1/" to "tiktok",
            "https://www.facebook.com/watch/?v=1" to "facebook",
            "https://www.facebook.com/groups/1" to "",
            "https://twitter.com/a/status/1" to "x",
            "https://pin.it/abc" to "pinterest",
            "https://www.threads.com/@a/post/1" to "threads",
            " https://x.com/a/status/1 " to "x",
            "https://example.com/" to ""
        )
        for ((link, type) in cases) assertEquals(link, type, vm.getSupportedUrlType(link))
    }

    @Test
    fun loadContentKeepsThePreviousContentForAnUnsupportedLink() {
        val vm = MainViewModel()
        vm.updateUrl(TextFieldValue("https://www.pinterest.com/pin/1/"))
        vm.loadContent()
        assertEquals("pinterest", vm.contentType)
        vm.updateUrl(TextFieldValue("https://example.com/"))
        vm.loadContent()
        vm.updateUrl(TextFieldValue("   "))
        vm.loadContent()
        // Neither the unsupported link nor the blank field replaced the Pinterest content loaded
        // above.
        assertEquals("https://www.pinterest.com/pin/1/", vm.currentContentUrl)
        assertEquals("pinterest", vm.contentType)
        // Clearing resets the URL to empty, unlike an unsupported load.
        vm.clearContent()
        assertEquals("", vm.currentContentUrl)
    }

    @Test
    fun historySkipsARepeatedHeadBumpsTimestampsAndPersists() {
        // The view model loads in the background: the stored entry shows when that load is done.
        // Every change saves the whole list in its own background write, so the test lets each
        // write finish before the next change whose result it reads back.
        val stored = HistoryEntry("https://a", 1000, "x")
        runBlocking { HistoryRepository.save(app, listOf(stored)) }
        val vm = HistoryViewModel(app)
        vm.history.await { it == listOf(stored) }
        // Here is the trace from the stored head a@1000. Adding a at 2000 repeats the head, so it
        // is skipped. Adding b at 1000 is not above the head's 1000, so it becomes b@1001. Adding
        // a at 900 follows b and is raised to 1002. The result is [a@1002, b@1001, a@1000].
        vm.addEntry("https://a", "x", timestamp = 2000)
        vm.addEntry("https://b", "x", timestamp = 1000)
        vm.addEntry("https://a", "x", timestamp = 900)
        val b = HistoryEntry("https://b", 1001, "x")
        assertEquals(listOf(HistoryEntry("https://a", 1002, "x"), b, stored), vm.history.value)
        Thread.sleep(200)
        vm.deleteEntry(b)
        Thread.sleep(200)
        // A new view model reads only what was stored, so this wait proves that both the additions
        // and the deletion were saved.
        HistoryViewModel(app).history.await { it == listOf(HistoryEntry("https://a", 1002, "x"), stored) }
    }

    @Test
    fun amoledGoesOnlyWithDarkAndSettingsAreStored() {
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // commit writes synchronously, so the contradictory pair of dark off and AMOLED on is
        // stored before the view model reads it.
        prefs.edit().putBoolean("dark_theme_enabled", false).putBoolean("amoled_theme_enabled", true).commit()
        // On load, AMOLED without dark is turned off, both in the state and in the stored
        // preference.
        val vm = SettingsViewModel(app)
        assertFalse(vm.uiState.value.isAmoledThemeEnabled)
        assertFalse(prefs.getBoolean("amoled_theme_enabled", true))

        // Turning AMOLED on also turns dark on, and idling the main looper runs any work posted
        // there before the state is read.
        vm.toggleAmoledTheme()
        ShadowLooper.idleMainLooper()
        assertTrue(vm.uiState.value.isDarkThemeEnabled && vm.uiState.value.isAmoledThemeEnabled)
        // Turning dark off also turns AMOLED off.
        vm.toggleDarkTheme()
        ShadowLooper.idleMainLooper()
        assertFalse(vm.uiState.value.isDarkThemeEnabled || vm.uiState.value.isAmoledThemeEnabled)
        vm.toggleCardTint()
        ShadowLooper.idleMainLooper()

        val reloaded = SettingsViewModel(app).uiState.value
        assertEquals(vm.uiState.value, reloaded)
        // Card tint reads false after one toggle, so it started enabled.
        assertFalse(reloaded.isCardTintEnabled)
    }
}
