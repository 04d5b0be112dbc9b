/*
 * A click callback that does nothing, for places where an action is required.
 */
package com.nordatix.downloader.ui.components

private object FloatingBottomBarEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
