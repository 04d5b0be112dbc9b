package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents of the models warning dialog; they capture nothing, so they are kept as shared instances.
internal val modelsWarningConfirmContent: @Composable RowScope.() -> Unit = {
    Text("OK")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this passes in directly.
 */
internal val modelsWarningDismissContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
