/*
 * A callable that closes the warning dialog by setting its shown state to false.
 */
package com.nordatix.downloader.fragments

import androidx.compose.runtime.MutableState

internal class DismissWarningDialogAction(
    private val showWarningDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = setShowWarningDialog(showWarningDialogState, false)
}
