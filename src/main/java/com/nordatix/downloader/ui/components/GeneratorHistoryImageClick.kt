/*
 * Wraps a click callback in an object that forwards each call.
 */
package com.nordatix.downloader.ui.components

class GeneratorHistoryImageClick(
    private val onImageClick: () -> Unit,
) : () -> Unit {
    override fun invoke() = onImageClick()
}
