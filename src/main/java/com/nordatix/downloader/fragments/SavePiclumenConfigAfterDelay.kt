/*
 * Saves the current generator settings through PreferencesManager after a 500 ms pause.
 */
package com.nordatix.downloader.fragments

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nordatix.downloader.utils.PreferencesManager

import kotlinx.coroutines.delay

internal suspend fun savePiclumenConfigAfterDelay(
    context: Context,
    promptState: MutableState<String>,
    modelIdState: MutableState<String>,
    ratioState: MutableState<String>,
    stepsState: MutableState<String>,
    cfgState: MutableState<String>,
    seedTextState: MutableState<String>
) {
    // Wait briefly before persisting the current configuration
    delay(500)
    // Each value is read after the delay, so any edits made during the wait are included. If the
    // coroutine is cancelled while delay is suspended, nothing is saved.
    PreferencesManager.savePiclumenConfig(
        context = context,
        prompt = getPrompt(promptState),
        modelId = getModelId(modelIdState),
        ratio = getRatio(ratioState),
        steps = getSteps(stepsState),
        cfg = getCfg(cfgState),
        seed = getSeedText(seedTextState)
    )
}
