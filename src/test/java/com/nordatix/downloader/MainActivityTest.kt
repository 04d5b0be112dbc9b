/*
 * Checks what the first start of MainActivity does: it shows the empty main screen with its tabs
 * and corner button, requests the notification permission, and opens the battery optimization
 * prompt, recording that in the bg_prompted preference. It then recreates the activity where no
 * activity can be started, to show that startup survives.
 */
package com.nordatix.downloader

import android.Manifest
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsMainScreenAndAsksOnce() {
        rule.onNodeWithText("No content yet").assertIsDisplayed()
        rule.onNodeWithText("Paste a link").assertIsDisplayed()
        for (tab in listOf("download", "quick", "history")) {
            rule.onNodeWithContentDescription(tab).assertExists()
        }
        rule.onNodeWithContentDescription("Settings - Swipe right to switch to clipboard").assertExists()

        val shadow = shadowOf(rule.activity)
        // The last permission request must name exactly one permission, POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission?.requestedPermissions?.single())
        // The first activity started is the request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(rule.activity.application).nextStartedActivity.action)
        val prefs = rule.activity.getSharedPreferences("image_gen_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("bg_prompted", false))

        // Where neither battery screen can be opened, the start still shows the main screen.
        prefs.edit().putBoolean("bg_prompted", false).commit()
        // With checkActivities on, Robolectric refuses to start intents that resolve to no
        // activity, so neither battery screen can open.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("No content yet").assertIsDisplayed()
        // The flag is set again even though no battery screen opened.
        assertTrue(prefs.getBoolean("bg_prompted", false))
    }
}
