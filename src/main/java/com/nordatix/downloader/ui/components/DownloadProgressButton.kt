package com.nordatix.downloader.ui.components

import android.app.DownloadManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Self-contained download button. The caller supplies the enqueue logic via
 * [onClick] and passes the enqueued id back as [downloadId]; see also
 * [DownloadProgressOverlay], which just observes a tracked id.
 *
 * Tracks an in-flight [DownloadManager] id and renders one of three states:
 *   - [DownloadUiState.Idle]:        Download arrow icon
 *   - [DownloadUiState.InProgress]:  circular progress indicator
 *   - [DownloadUiState.Completed]:   check-circle icon
 *
 * Polls [DownloadManager] every 300ms while in progress.
 */
@Composable
fun DownloadProgressButton(
    onClick: () -> Unit,
    downloadId: Long? = null,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    trackColor: Color = MaterialTheme.colorScheme.outline,
    progressColor: Color = MaterialTheme.colorScheme.primary,
) {
    val context = LocalContext.current
    var state by remember { mutableStateOf(DownloadUiState.Idle) }
    var progress by remember { mutableStateOf(0f) }
    var trackedId by remember { mutableStateOf<Long?>(null) }

    // Poll the tracked download while it is in progress.
    LaunchedEffect(trackedId) {
        // A null id leaves the state as it is and starts no polling. A new key cancels the
        // previous loop before this one runs.
        val id = trackedId ?: return@LaunchedEffect
        // This is set here so the loop condition holds, whether the id came from a tap or from the
        // parent.
        state = DownloadUiState.InProgress
        val mgr = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The loop stops once a terminal status moves the state out of InProgress, or when this
        // effect is cancelled.
        while (isActive && state == DownloadUiState.InProgress) {
            val cursor = mgr.query(DownloadManager.Query().setFilterById(id))
            // With no cursor or no matching row, the download was cancelled or removed, and the
            // button goes back to Idle as after a failure.
            if (cursor != null && cursor.moveToFirst()) {
                val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                // A missing column gives -1, which matches no status branch below.
                val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else -1
                val total = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L
                val soFar = if (soFarIdx >= 0) cursor.getLong(soFarIdx) else 0L
                // Total stays at -1 until the size is known. The guard avoids dividing by zero or
                // a negative number, and progress keeps its last value. For example, 512 of 2048
                // bytes gives 0.25, which draws a 90° wedge.
                if (total > 0) {
                    progress = (soFar.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // This fills the circle even when the total size was never reported.
                        progress = 1f
                        state = DownloadUiState.Completed
                    }
                    DownloadManager.STATUS_FAILED -> {
                        state = DownloadUiState.Idle
                        progress = 0f
                        // Clearing the id re-keys the polling effect, and the new run returns at
                        // once on null.
                        trackedId = null
                    }
                }
            } else {
                state = DownloadUiState.Idle
                progress = 0f
                trackedId = null
            }
            // The cursor is closed on every pass, including when it had no row.
            cursor?.close()
            delay(300)
        }
    }

    // When the parent gives us an id externally, adopt it and start polling.
    LaunchedEffect(downloadId) {
        if (downloadId != null) {
            // An external id replaces whatever was being tracked. A null one leaves tracking
            // untouched.
            trackedId = downloadId
            state = DownloadUiState.InProgress
        }
    }

    IconButton(
        onClick = {
            if (state == DownloadUiState.Idle) {
                // Only an Idle button enqueues, so taps while in progress or completed do nothing.
                // The caller hands the new id back through downloadId.
                onClick()
            }
        },
        modifier = modifier,
    ) {
        when (state) {
            DownloadUiState.Idle -> Icon(
                imageVector = Icons.Filled.Download,
                contentDescription = "Download",
                tint = MaterialTheme.colorScheme.primary,
            )
            // The arc starts at 12 o'clock (-90°) and runs clockwise. Because useCenter is true,
            // it draws a filled wedge inside the stroked track ring.
            DownloadUiState.InProgress -> Canvas(modifier = Modifier.size(size)) {
                val strokeWidth = 3.dp.toPx()
                drawCircle(color = trackColor, style = Stroke(width = strokeWidth))
                drawArc(
                    color = progressColor,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = true,
                    size = androidx.compose.ui.geometry.Size(size.toPx(), size.toPx()),
                )
            }
            DownloadUiState.Completed -> Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Downloaded",
                tint = MaterialTheme.colorScheme.primary,
            )
            else -> {}
        }
    }
}

/**
 * Lightweight overlay version for downloads triggered elsewhere. Observes
 * [downloadId] (nullable) and renders a subtle circular progress when
 * active. Renders nothing otherwise.
 *
 * Polls [DownloadManager] every 300ms while an id is present.
 */
@Composable
fun DownloadProgressOverlay(
    downloadId: Long?,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    trackColor: Color = MaterialTheme.colorScheme.outline,
    progressColor: Color = MaterialTheme.colorScheme.primary,
) {
    val context = LocalContext.current
    var progress by remember { mutableStateOf(0f) }
    var active by remember { mutableStateOf(false) }

    LaunchedEffect(downloadId) {
        // A null id hides the overlay and starts no polling.
        val id = downloadId ?: run {
            active = false
            return@LaunchedEffect
        }
        active = true
        val mgr = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        while (isActive && active) {
            val cursor = mgr.query(DownloadManager.Query().setFilterById(id))
            if (cursor != null && cursor.moveToFirst()) {
                val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else -1
                val total = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L
                val soFar = if (soFarIdx >= 0) cursor.getLong(soFarIdx) else 0L
                if (total > 0) {
                    progress = (soFar.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                }
                // Success and failure both end polling and hide the overlay, so the two outcomes
                // look the same here.
                if (status == DownloadManager.STATUS_SUCCESSFUL ||
                    status == DownloadManager.STATUS_FAILED
                ) {
                    active = false
                }
            } else {
                // No row: the download was cancelled or removed, so polling ends as well.
                active = false
            }
            cursor?.close()
            delay(300)
        }
    }

    // Nothing is drawn once the download ends or while there is no id.
    if (active) {
        Canvas(modifier = modifier.size(size)) {
            val strokeWidth = 3.dp.toPx()
            drawCircle(color = trackColor, style = Stroke(width = strokeWidth))
            drawArc(
                color = progressColor,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = true,
                size = androidx.compose.ui.geometry.Size(size.toPx(), size.toPx()),
            )
        }
    }
}
