/*
 * Renders a 16 dp history icon labelled "Restore config", as a composable function object that
 * fits any slot typed @Composable () -> Unit.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nordatix.downloader.ui.theme.CardTint

class GeneratorHistoryRestoreIcon(
    private val cardTintColors: CardTint,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The title color with its alpha set to 0.7 gives this icon the same muted tint as the
        // delete icon.
        Icon(
            Icons.Filled.History, "Restore config",
            Modifier.size(16.dp), tint = cardTintColors.title.copy(alpha = 0.7f)
        )
    }
}
