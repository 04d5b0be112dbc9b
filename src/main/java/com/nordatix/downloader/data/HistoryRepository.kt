/*
 * Keeps the history list as one JSON string under history_json in the history_prefs DataStore.
 * load reads one snapshot and decodes it, and save encodes the list and overwrites the stored
 * value.
 */
package com.nordatix.downloader.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

/**
 * Top-level delegate, so each Context shares one DataStore for this file name.
 */
internal val Context.dataStore by preferencesDataStore(name = "history_prefs")

object HistoryRepository {
    private val KEY_HISTORY = stringPreferencesKey("history_json")

    private val gson = Gson()

    suspend fun load(context: Context): List<HistoryEntry> {
        // first() reads only the current value and does not keep collecting updates.
        val prefs = context.dataStore.data.first()
        val json = prefs[KEY_HISTORY] ?: return emptyList()

        return try {
            val type = object : TypeToken<List<HistoryEntry>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Any decode failure returns an empty list.
            emptyList()
        }
    }

    suspend fun save(context: Context, history: List<HistoryEntry>) {
        val json = gson.toJson(history)
        context.dataStore.edit { it[KEY_HISTORY] = json }
    }
}
