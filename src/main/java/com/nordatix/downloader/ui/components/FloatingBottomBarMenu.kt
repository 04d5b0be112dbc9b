/*
 * Renders a 160.dp-wide vertical menu of three items: a theme toggle, Settings and About. Each
 * item's click builds a handler from the caller's callback and the shared showSettingsMenu state,
 * then calls that handler at once.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * showSettingsMenu belongs to the caller and is passed to every item's handler, so all three items
 * act on the same flag.
 */
@Composable
internal fun FloatingBottomBarMenu(
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onNavigateToSettings: () -> Unit,
    showSettingsMenu: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .width(160.dp)
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The label names the mode a click moves to, so isDarkMode true reads "Light mode". The
        // icon stays DarkMode either way.
        SettingsMenuItem(
            icon = Icons.Filled.DarkMode,
            label = if (isDarkMode) "Light mode" else "Dark mode"
        ) { FloatingBottomBarToggleDarkModeHandler(onToggleDarkMode, showSettingsMenu)() }

        SettingsMenuItem(
            icon = Icons.Filled.Settings,
            label = "Settings"
        ) { FloatingBottomBarNavigateToSettingsHandler(onNavigateToSettings, showSettingsMenu)() }

        // About has no callback of its own; its handler receives only showSettingsMenu.
        SettingsMenuItem(
            icon = Icons.Filled.Info,
            label = "About"
        ) { FloatingBottomBarDismissSettingsMenuHandler(showSettingsMenu)() }
    }
}
