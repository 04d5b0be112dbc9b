/*
 * Copies a saved history entry's generation settings back into the form's state holders, then
 * shows a short toast confirming the restore.
 */
package com.nordatix.downloader.fragments

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.nordatix.downloader.data.GeneratorHistoryEntry

internal class RestoreHistoryEntryAction(
    private val context: Context,
    private val promptState: MutableState<String>,
    private val modelIdState: MutableState<String>,
    private val ratioState: MutableState<String>,
    private val stepsState: MutableState<String>,
    private val cfgState: MutableState<String>,
    private val seedTextState: MutableState<String>
) : (GeneratorHistoryEntry) -> Unit {
    override fun invoke(entry: GeneratorHistoryEntry) {
        setPrompt(promptState, entry.prompt)
        // A null model id, or a null seed below, becomes an empty string, so it clears that field
        // instead of keeping the previous value.
        setModelId(modelIdState, entry.modelId ?: "")
        // Missing values fall back to defaults: ratio "9:16", steps "20" and cfg "3". An entry
        // with steps 30 restores the text "30".
        setRatio(ratioState, entry.ratio ?: "9:16")
        setSteps(stepsState, entry.steps?.toString() ?: "20")
        setCfg(cfgState, entry.cfg?.toString() ?: "3")
        setSeedText(seedTextState, entry.seed ?: "")
        Toast.makeText(context, "Configuration restored from history", Toast.LENGTH_SHORT).show()
    }
}
