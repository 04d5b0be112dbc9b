package com.nordatix.downloader.ui.components

private class FloatingBottomBarSelectionHandler(
    private val selectedIndex: Int,
    private val onDownloadClick: (() -> Unit)?,
    private val onSelected: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Tapping the already selected first tab triggers a download instead of reselecting it
        if (selectedIndex == 0 && index == 0) {
            // If onDownloadClick is null, this tap is dropped and onSelected is not called.
            onDownloadClick?.invoke()
        } else {
            onSelected(index)
        }
    }
}
