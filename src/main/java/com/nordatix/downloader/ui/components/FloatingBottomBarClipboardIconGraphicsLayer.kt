/*
 * Positions and fades an icon inside a graphics layer from three state values that are read each
 * time it is invoked.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class FloatingBottomBarClipboardIconGraphicsLayer(
    private val clipboardIconOffset: State<Float>,
    private val dragFeedbackOffset: State<Float>,
    private val clipboardIconAlpha: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The resting offset and the drag feedback offset add together, so 12 plus -5 gives a
        // shift of 7.
        graphicsLayer.translationX = clipboardIconOffset.value + dragFeedbackOffset.value
        graphicsLayer.alpha = clipboardIconAlpha.value
    }
}
