/*
 * Positions and fades the settings icon within its graphics layer from three state values that are
 * read when it is invoked.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class FloatingBottomBarSettingsIconGraphicsLayer(
    private val settingsIconOffset: State<Float>,
    private val dragFeedbackOffset: State<Float>,
    private val settingsIconAlpha: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The drag feedback offset adds to the resting offset, so 12 plus -5 gives 7.
        graphicsLayer.translationX = settingsIconOffset.value + dragFeedbackOffset.value
        graphicsLayer.alpha = settingsIconAlpha.value
    }
}
