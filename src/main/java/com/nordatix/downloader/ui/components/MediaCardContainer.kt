/*
 * Wraps content in a tinted, rounded Card with 16 dp inner padding; the index picks a tint through
 * cardTint, and the card is clickable only when onClick is given.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordatix.downloader.ui.theme.cardTint

@Composable
fun MediaCardContainer(
    index: Int,
    isCardTintEnabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val tint = cardTint(index, isCardTintEnabled)
    val colors = CardDefaults.cardColors(containerColor = tint.container)
    // The border follows the tint switch itself, so with tint off there is no border whatever
    // cardTint returns.
    val border = if (isCardTintEnabled) BorderStroke(1.dp, tint.border) else null
    val body: @Composable ColumnScope.() -> Unit = { Column(Modifier.padding(16.dp), content = content) }
    // Material3's onClick overload adds click handling and ripple; the other overload leaves the
    // card inert.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = UiDefaults.cardCorner, colors = colors, border = border, content = body)
    } else {
        Card(modifier = modifier, shape = UiDefaults.cardCorner, colors = colors, border = border, content = body)
    }
}
