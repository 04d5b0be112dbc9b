/*
 * Names the two modes a button can take: settings or clipboard.
 */
package com.nordatix.downloader.ui.components

enum class ButtonState {
    SETTINGS,
    CLIPBOARD,
}
