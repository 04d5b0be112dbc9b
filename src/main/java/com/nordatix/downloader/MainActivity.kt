/*
 * Hosts the whole Compose UI in one activity. It reads the settings state and wraps the app's
 * navigation in a theme chosen from the dark and AMOLED switches, so flipping either setting
 * redraws every screen with the new colours.
 */
package com.nordatix.downloader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordatix.downloader.navigation.AppNavigation
import com.nordatix.downloader.ui.theme.DownloaderTheme
import com.nordatix.downloader.viewmodel.SettingsViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The activity is the ViewModelStoreOwner that AppNavigation uses too, so this is the
            // same SettingsViewModel that the Settings screen toggles.
            val settingsViewModel: SettingsViewModel = viewModel()
            // collectAsState recomposes this block whenever the settings flow emits, so the theme
            // follows the switches without restarting the activity.
            val settings by settingsViewModel.uiState.collectAsState()
            DownloaderTheme(
                darkTheme = settings.isDarkThemeEnabled,
                amoledTheme = settings.isAmoledThemeEnabled
            ) {
                AppNavigation()
            }
        }
    }
}
