/*
 * Saves generator history as a single Gson JSON string under one key in the generator_prefs
 * DataStore. load decodes it and save overwrites all of it.
 */
package com.nordatix.downloader.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

object GeneratorHistoryRepository {
    private val KEY_GENERATOR_HISTORY = stringPreferencesKey("generator_history")

    private val gson = Gson()

    suspend fun load(context: Context): List<GeneratorHistoryEntry> {
        val prefs = context.generatorDataStore.data.first()
        val json = prefs[KEY_GENERATOR_HISTORY] ?: return emptyList()
        return try {
            val type = object : TypeToken<List<GeneratorHistoryEntry>>() {}.type
            // Gson returns null for the JSON literal null, so that case also becomes an empty
            // list.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Malformed stored JSON yields an empty list instead of an exception.
            emptyList()
        }
    }

    suspend fun save(context: Context, history: List<GeneratorHistoryEntry>) {
        val json = gson.toJson(history)
        // Replaces the stored list, so callers must pass the full history.
        context.generatorDataStore.edit { it[KEY_GENERATOR_HISTORY] = json }
    }
}
