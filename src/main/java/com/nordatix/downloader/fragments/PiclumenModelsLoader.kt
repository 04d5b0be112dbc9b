package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Loads Piclumen models into [models], showing a toast on failure.
 *
 * @param context Android context
 * @param models List of models to populate
 * @param isLoading Loading state, cleared when loading finishes
 */
suspend fun loadPiclumenModelsInto(
    context: Context,
    models: MutableState<List<PiclumenModel>>,
    isLoading: MutableState<Boolean>,
) {
    try {
        val fetchedModels = loadPiclumenModels()
        // Assigned only when loading succeeds; a failed load keeps the previous list.
        models.value = fetchedModels
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to load models: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success or failure alike, so the loading flag never stays set.
        isLoading.value = false
    }
}
