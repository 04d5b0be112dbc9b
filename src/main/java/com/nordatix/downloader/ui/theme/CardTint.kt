/*
 * Works out per-card colors. With tint on, the card's index picks one of six accents, and the
 * container, border and title colors are derived from that accent against the theme's surface.
 * With tint off, the theme's own container and text colors are used.
 */
package com.nordatix.downloader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

data class CardTint(
    val container: Color,
    val border: Color,
    val title: Color
)

private val accents = listOf(
    Color(0xFF5C6BC0),
    Color(0xFF26A69A),
    Color(0xFFEF6C00),
    Color(0xFFAB47BC),
    Color(0xFF43A047),
    Color(0xFFE53935)
)

/**
 * Cards cycle through the accents by index; with tint off every card takes the plain surface.
 */
@Composable
fun cardTint(index: Int, enabled: Boolean): CardTint {
    val colors = MaterialTheme.colorScheme
    if (!enabled) {
        return CardTint(colors.surfaceContainer, Color.Transparent, colors.onSurface)
    }
    /**
     * floorMod keeps the result in 0..5 even for negative input: index 7 gives 1, and index -1
     * gives 5.
     */
    val accent = accents[Math.floorMod(index, accents.size)]
    /**
     * The container blends 14% of the accent over the surface, which gives an opaque color; the
     * border stays translucent at 45%.
     */
    return CardTint(
        container = accent.copy(alpha = 0.14f).compositeOver(colors.surface),
        border = accent.copy(alpha = 0.45f),
        title = accent
    )
}
