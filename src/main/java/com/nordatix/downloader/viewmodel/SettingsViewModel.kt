/*
 * Keeps the app's appearance switches in a StateFlow and mirrors each change into the private
 * app_settings SharedPreferences file. The init block loads the stored values once, and dark theme
 * defaults to the system night mode. Each toggle then flips its flag in memory, adjusts the other
 * theme flag if needed, and writes the result back with apply. Both loading and toggling keep the
 * rule that AMOLED can be on only while dark theme is on.
 */
package com.nordatix.downloader.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val sharedPreferences: SharedPreferences = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    
    companion object {
        private const val DARK_THEME_KEY = "dark_theme_enabled"
        private const val AMOLED_THEME_KEY = "amoled_theme_enabled"
        private const val CARD_TINT_KEY = "card_tint_enabled"
    }
    
    init {
        loadSettings()
    }
    
    /**
     * Masking uiMode down to its night bits means only an explicit night-yes setting counts as
     * dark, and night-undefined reads as light.
     */
    private fun isSystemDark(): Boolean {
        val uiMode = getApplication<Application>().resources.configuration.uiMode
        return (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
    
    private fun loadSettings() {
        val systemDark = isSystemDark()
        // If preference is not present, follow system theme by default
        val isDarkTheme = sharedPreferences.getBoolean(DARK_THEME_KEY, systemDark)
        var isAmoledTheme = sharedPreferences.getBoolean(AMOLED_THEME_KEY, false)
        val isCardTint = sharedPreferences.getBoolean(CARD_TINT_KEY, true)
        // Enforce AMOLED only allowed in dark theme
        if (!isDarkTheme) isAmoledTheme = false
        // Writes back only when the rule changed the stored value. For example, stored dark=false
        // and amoled=true gets amoled=false persisted, so later reads agree with memory.
        if (isAmoledTheme != sharedPreferences.getBoolean(AMOLED_THEME_KEY, false)) {
            sharedPreferences.edit().putBoolean(AMOLED_THEME_KEY, isAmoledTheme).apply()
        }
        _uiState.value = _uiState.value.copy(
            isDarkThemeEnabled = isDarkTheme,
            isAmoledThemeEnabled = isAmoledTheme,
            isCardTintEnabled = isCardTint
        )
    }
    
    fun toggleDarkTheme() {
        viewModelScope.launch {
            val newDarkThemeState = !_uiState.value.isDarkThemeEnabled
            // If disabling dark theme, force AMOLED off
            val newAmoledState = if (!newDarkThemeState) false else _uiState.value.isAmoledThemeEnabled
            // State is updated before the preferences write, so observers see the change at once
            // while apply commits it to disk in the background.
            _uiState.value = _uiState.value.copy(
                isDarkThemeEnabled = newDarkThemeState,
                isAmoledThemeEnabled = newAmoledState
            )
            sharedPreferences.edit()
                .putBoolean(DARK_THEME_KEY, newDarkThemeState)
                .putBoolean(AMOLED_THEME_KEY, newAmoledState)
                .apply()
        }
    }
    
    fun toggleAmoledTheme() {
        viewModelScope.launch {
            val newAmoledState = !_uiState.value.isAmoledThemeEnabled
            // If enabling AMOLED while light theme is active, also enable dark theme
            val newDarkState = if (newAmoledState && !_uiState.value.isDarkThemeEnabled) true else _uiState.value.isDarkThemeEnabled
            _uiState.value = _uiState.value.copy(
                isDarkThemeEnabled = newDarkState,
                isAmoledThemeEnabled = newAmoledState
            )
            sharedPreferences.edit()
                .putBoolean(AMOLED_THEME_KEY, newAmoledState)
                .putBoolean(DARK_THEME_KEY, newDarkState)
                .apply()
        }
    }
    
    fun toggleCardTint() {
        viewModelScope.launch {
            val newCardTintState = !_uiState.value.isCardTintEnabled
            // Card tint is independent of the theme flags, so no rule is applied here.
            _uiState.value = _uiState.value.copy(isCardTintEnabled = newCardTintState)
            sharedPreferences.edit().putBoolean(CARD_TINT_KEY, newCardTintState).apply()
        }
    }
    
    /**
     * Returns a one-time snapshot that does not report later changes, unlike uiState.
     */
    fun isAmoledThemeEnabled(): Boolean = _uiState.value.isAmoledThemeEnabled
}
