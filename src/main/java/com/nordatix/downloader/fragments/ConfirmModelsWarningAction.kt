/*
 * Confirms the models warning: records it as shown in preferences, hides the dialog by setting its
 * state to false, then calls the optional navigation callback if one was given.
 */
package com.nordatix.downloader.fragments

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nordatix.downloader.utils.PreferencesManager

internal class ConfirmModelsWarningAction(
    private val context: Context,
    private val onNavigateToModels: (() -> Unit)?,
    private val showWarningDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        PreferencesManager.setModelsWarningShown(context)
        setShowWarningDialog(showWarningDialogState, false)
        onNavigateToModels?.invoke()
    }
}
