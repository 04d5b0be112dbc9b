/*
 * Long-pressing index 0 runs the optional download callback, and any other index is ignored.
 */
package com.nordatix.downloader.ui.components

private class FloatingBottomBarLongPressHandler(
    private val onDownloadLongPress: (() -> Unit)?
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (index == 0) {
            onDownloadLongPress?.invoke()
        }
    }
}
