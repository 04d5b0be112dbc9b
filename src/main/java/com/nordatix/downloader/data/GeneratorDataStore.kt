package com.nordatix.downloader.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Property delegate auf Top-Level (package-level)
internal val Context.generatorDataStore by preferencesDataStore(name = "generator_prefs")
