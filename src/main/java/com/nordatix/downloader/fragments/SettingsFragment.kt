/*
 * Renders the settings screen: a back row and three switch cards bound to SettingsViewModel's
 * uiState. Each card shows a flag and flips it through the view model's toggle methods; the new
 * value comes back through uiState, which recomposes the screen. SettingsSwitch wraps one such row
 * in a MediaCardContainer so the whole card is tappable.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.viewmodel.SettingsViewModel

/**
 * Shows and toggles what SettingsViewModel offers. The view model is the one the app theme reads,
 * so every toggle restyles the app at once.
 */
@Composable
fun SettingsFragment(
    onClose: () -> Unit,
    viewModel: SettingsViewModel
) {
    // Collecting with the delegate recomposes on every uiState emission, so a switch's checked
    // state follows the view model rather than local state.
    val state by viewModel.uiState.collectAsState()
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Spacer(Modifier.width(8.dp))
                Text("Settings", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            // The indices 0, 1 and 2 reach cardTint through MediaCardContainer, giving each card
            // its own tint slot; all three follow isCardTintEnabled, so toggling card tint
            // restyles these rows at once.
            SettingsSwitch(0, "Dark theme", state.isDarkThemeEnabled, state.isCardTintEnabled) { viewModel.toggleDarkTheme() }
            SettingsSwitch(1, "AMOLED black", state.isAmoledThemeEnabled, state.isCardTintEnabled) { viewModel.toggleAmoledTheme() }
            SettingsSwitch(2, "Card tint", state.isCardTintEnabled, state.isCardTintEnabled) { viewModel.toggleCardTint() }
        }
    }
}

/**
 * The card's click and the switch both call onToggle and the switch discards its new Boolean, so
 * the view model alone decides the next value and the switch moves only once uiState reports it.
 */
@Composable
private fun SettingsSwitch(index: Int, label: String, checked: Boolean, isCardTintEnabled: Boolean, onToggle: () -> Unit) {
    MediaCardContainer(index = index, isCardTintEnabled = isCardTintEnabled, modifier = Modifier.fillMaxWidth(), onClick = onToggle) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Switch(checked = checked, onCheckedChange = { onToggle() })
        }
    }
}
