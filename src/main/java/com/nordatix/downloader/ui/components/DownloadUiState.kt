/*
 * Names three download display states: idle, in progress and completed.
 */
package com.nordatix.downloader.ui.components

enum class DownloadUiState {
    Idle,
    InProgress,
    Completed,
}
