/*
 * Holds the three appearance switches that SettingsViewModel exposes and persists.
 */
package com.nordatix.downloader.viewmodel

data class SettingsUiState(
    val isDarkThemeEnabled: Boolean = false,
    val isAmoledThemeEnabled: Boolean = false,
    val isCardTintEnabled: Boolean = true
)
