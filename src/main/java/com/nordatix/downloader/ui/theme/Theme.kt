/*
 * Picks one of three Material color schemes and installs it around the given content. The light
 * and dark schemes override only primary, secondary and tertiary. The AMOLED scheme is the dark
 * scheme with its background, surface and surfaceContainer forced to black.
 */
package com.nordatix.downloader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    secondary = Color(0xFF00897B),
    tertiary = Color(0xFFE64A19)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9FA8DA),
    secondary = Color(0xFF80CBC4),
    tertiary = Color(0xFFFFAB91)
)

// The screens detect AMOLED as a surface that is exactly black.
private val AmoledColors = DarkColors.copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainer = Color.Black,
    surfaceContainerHigh = Color(0xFF121212)
)

@Composable
fun DownloaderTheme(
    darkTheme: Boolean,
    amoledTheme: Boolean,
    content: @Composable () -> Unit
) {
    // The AMOLED flag takes precedence: amoledTheme true with darkTheme false still yields the
    // black scheme.
    val colors = when {
        amoledTheme -> AmoledColors
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
