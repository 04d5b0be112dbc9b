/*
 * Shows a generator's saved results and downloads their images. GeneratorHistoryCard lists the
 * given entries in a height-capped lazy list of GeneratorHistoryItem rows and, when a thumbnail is
 * tapped, shows the image in a dialog whose Download button calls back to the caller.
 * enqueueGeneratedImage hands an image URL to the system DownloadManager and publishes the new
 * download id through DownloadEvents; downloadHistoryImage wraps it with toasts for the user.
 */
package com.nordatix.downloader.ui.components

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.theme.CardTint
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents

/**
 * The generator's past results, newest first. Tapping an image opens it with a Download action.
 */
@Composable
fun GeneratorHistoryCard(
    entries: List<GeneratorHistoryEntry>,
    onOpen: (GeneratorHistoryEntry) -> Unit,
    onDownload: (GeneratorHistoryEntry) -> Unit,
    onDelete: (GeneratorHistoryEntry) -> Unit,
    isCardTintEnabled: Boolean
) {
    // Tint slot 1 is fixed, so the history card takes the same tint on every screen that shows it.
    val tint = cardTint(1, isCardTintEnabled)
    // Holds the tapped image's URL, not the entry; the dialog below looks the entry up again in
    // the current list.
    val selectedImageUrl = remember { mutableStateOf<String?>(null) }
    // A border is drawn only when the tint's border color is not transparent.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = UiDefaults.cardCorner,
        colors = CardDefaults.cardColors(containerColor = tint.container),
        border = if (tint.border != Color.Transparent) BorderStroke(1.dp, tint.border) else null
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("History", style = MaterialTheme.typography.titleMedium, color = tint.title)
            // The placeholder text comes before the list, which is still composed but has no rows.
            if (entries.isEmpty()) {
                Text(
                    "No generations yet",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Capped at 420 dp so a long history scrolls inside the card rather than growing it.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = GeneratorHistoryListContent(entries, onDelete, onOpen, tint, selectedImageUrl)
            )
        }
    }
    // Matching by URL makes the dialog close by itself if the shown entry is deleted, and the
    // first entry wins when two share a URL.
    val selected = entries.firstOrNull { it.imageUrl == selectedImageUrl.value }
    if (selected != null) {
        // Every way out, Download included, clears the selected URL, which is what hides the
        // dialog.
        AlertDialog(
            onDismissRequest = { selectedImageUrl.value = null },
            text = {
                AsyncImage(
                    model = selected.imageUrl,
                    contentDescription = "History image",
                    modifier = Modifier.fillMaxWidth().clip(UiDefaults.imageCorner),
                    contentScale = ContentScale.FillWidth
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onDownload(selected)
                    selectedImageUrl.value = null
                }) { Text("Download") }
            },
            dismissButton = { TextButton(onClick = { selectedImageUrl.value = null }) { Text("Close") } }
        )
    }
}

/**
 * One history row: a 56 dp cropped thumbnail that opens the preview, the prompt cut to two lines,
 * and restore and delete buttons tinted with the card's colors.
 */
@Composable
fun GeneratorHistoryItem(
    entry: GeneratorHistoryEntry,
    onDelete: () -> Unit,
    onRestore: () -> Unit,
    onImageClick: () -> Unit,
    cardTintColors: CardTint
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AsyncImage(
            model = entry.imageUrl,
            contentDescription = "Generated image",
            modifier = Modifier
                .size(56.dp)
                .clip(UiDefaults.imageCorner)
                .clickable(onClick = GeneratorHistoryImageClick(onImageClick)),
            contentScale = ContentScale.Crop
        )
        Text(
            text = entry.prompt,
            modifier = Modifier.weight(1f),
            color = cardTintColors.title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        IconButton(onClick = onRestore) { GeneratorHistoryRestoreIcon(cardTintColors).invoke() }
        IconButton(onClick = onDelete) { GeneratorHistoryDeleteIcon(cardTintColors).invoke() }
    }
}

/**
 * Enqueues a generated image into Downloads as "<generator>_<millis>.png" and announces it.
 */
internal fun enqueueGeneratedImage(context: Context, url: String, generator: String): Long {
    // The file name joins generator and current millis, e.g. "pixai" at 1000 gives
    // "pixai_1000.png" with the title "Pixai Image". The file is always named .png and typed
    // image/png, the notification stays after completion, and metered and roaming networks are
    // allowed.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("${generator.replaceFirstChar { it.uppercase() }} Image")
        .setDescription("Downloading generated image...")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${generator}_${System.currentTimeMillis()}.png")
        .setMimeType("image/png")
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The id from enqueue is both returned and emitted with the URL through DownloadEvents; if
    // enqueue throws, nothing is emitted.
    return downloadManager.enqueue(request).also { DownloadEvents.emit(url, it) }
}

fun downloadHistoryImage(context: Context, url: String, generator: String) {
    // Any exception from building or enqueueing the request becomes a toast with its message
    // instead of reaching the caller; "Download started" only means the request was queued.
    try {
        enqueueGeneratedImage(context, url, generator)
        Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
