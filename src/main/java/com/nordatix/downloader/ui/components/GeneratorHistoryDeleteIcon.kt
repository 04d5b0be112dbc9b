/*
 * Renders a 16 dp delete icon as a composable function object, so it fits any slot typed
 * @Composable () -> Unit.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.nordatix.downloader.ui.theme.CardTint

class GeneratorHistoryDeleteIcon(
    private val cardTintColors: CardTint,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint keeps the card title's color but sets its alpha to 0.7, muting the icon against
        // the card.
        Icon(
            Icons.Filled.Delete, "Delete",
            Modifier.size(16.dp), tint = cardTintColors.title.copy(alpha = 0.7f)
        )
    }
}
