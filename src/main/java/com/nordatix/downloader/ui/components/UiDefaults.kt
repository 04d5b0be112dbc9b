/*
 * Shared shapes and sizes, so cards, images, overlay buttons and download buttons match on every
 * screen that uses them.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object UiDefaults {
    val cardCorner = RoundedCornerShape(16.dp)
    val imageCorner = RoundedCornerShape(12.dp)
    val overlayCircle = CircleShape
    val downloadButtonHeight = 48.dp

    // Lists scroll under the floating URL bar at the top and the bottom bar.
    val listPadding = PaddingValues(start = 16.dp, top = 88.dp, end = 16.dp, bottom = 96.dp)
}
