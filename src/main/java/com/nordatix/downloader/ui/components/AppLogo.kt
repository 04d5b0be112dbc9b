/*
 * Draws the app logo as an image, picking between two drawables by a flag and tinting only the
 * dynamic one with the given color.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.nordatix.downloader.R

/**
 * The default modifier fixes the size at 96 dp; a caller's modifier replaces it whole, so it must
 * set its own size if one is wanted.
 */
@Composable
fun AppLogo(
    modifier: Modifier = Modifier.size(96.dp),
    useDynamicLogo: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // When useDynamicLogo is true the themed drawable is shown and tinted below; otherwise the
    // plain logo keeps its own colors because colorFilter is null.
    val logoResId = if (useDynamicLogo) {
        R.drawable.apocalypse_theme
    } else {
        R.drawable.apocalypse_logo
    }

    Image(
        painter = painterResource(id = logoResId),
        contentDescription = "App logo",
        modifier = modifier,
        colorFilter = if (useDynamicLogo) ColorFilter.tint(tint) else null,
    )
}
