/*
 * Shows the Instagram media found for a URL and lets the user save each item through the system
 * DownloadManager. InstagramFragment asks the view model to fetch whenever the url changes, then
 * draws one screen for each UiState: a spinner, the media list, an error with retry, or an idle
 * prompt. Each list entry is a MediaItemCard that shows a thumbnail with loading and error
 * overlays, the item's label and type, and a progress button driven by a download id. The card
 * gets that id from its own call to downloadInstagramMedia or from DownloadEvents emissions whose
 * key matches the item. downloadInstagramMedia enqueues the request and emits the URL and id on
 * DownloadEvents, so every card showing the same download URL picks up the same id.
 */
package com.nordatix.downloader.fragments

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.nordatix.downloader.data.MediaItem
import com.nordatix.downloader.ui.components.DownloadProgressButton
import com.nordatix.downloader.ui.components.MediaCardContainer
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.InstagramViewModel

@Composable
fun InstagramFragment(
    url: String,
    isCardTintEnabled: Boolean = true,
    viewModel: InstagramViewModel = viewModel()
) {
    // The delegate reads the latest value collected from the view model's flow, so each new
    // UiState recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on url, so changing the url cancels this effect and runs it again. A blank url starts
    // no fetch and leaves the state as the view model already holds it.
    LaunchedEffect(url) {
        if (url.isNotBlank()) {
            viewModel.fetchInstagramMedia(url)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Binding uiState to a local gives the branches a stable value to smart-cast. Any state
        // not listed here falls to the empty else branch and draws nothing.
        when (val state = uiState) {
            is InstagramViewModel.UiState.Loading -> {
                LoadingIndicator()
            }

            is InstagramViewModel.UiState.Success -> {
                // A null media list is treated like an empty one, so a Success with no items shows
                // the message below rather than an empty list.
                val mediaItems = state.response.media ?: emptyList()

                if (mediaItems.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No media found for this Instagram URL",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                } else {
                    InstagramMediaList(
                        mediaItems = mediaItems,
                        isCardTintEnabled = isCardTintEnabled
                    )
                }
            }

            is InstagramViewModel.UiState.Error -> {
                // Retry repeats the fetch for the same url the screen was opened with.
                ErrorMessage(
                    message = state.message,
                    onRetry = { viewModel.fetchInstagramMedia(url) }
                )
            }

            InstagramViewModel.UiState.Idle -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Enter an Instagram URL to get started",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            else -> {}
        }
    }
}

@Composable
fun InstagramMediaList(
    mediaItems: List<MediaItem>,
    isCardTintEnabled: Boolean
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = rememberLazyListState(),
        contentPadding = UiDefaults.listPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        flingBehavior = ScrollableDefaults.flingBehavior()
    ) {
        // The index prefix keeps keys unique when items share a URL or have neither URL. For
        // example, two items whose download is "u" at indexes 0 and 2 get "0_u" and "2_u", and an
        // item with no download or thumbnail at index 1 gets "1_null".
        itemsIndexed(
            mediaItems,
            key = { index, item -> "${index}_${item.download ?: item.thumbnail}" }
        ) { index, mediaItem ->
            MediaItemCard(
                mediaItem = mediaItem,
                accentIndex = index,
                isCardTintEnabled = isCardTintEnabled
            )
        }
    }
}

@Composable
fun MediaItemCard(
    mediaItem: MediaItem,
    accentIndex: Int = 0,
    isCardTintEnabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val tint = cardTint(accentIndex, isCardTintEnabled)
    // A null id means no known download for this card. DownloadProgressButton receives whatever id
    // is stored here.
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // Listen for download events of this item
    LaunchedEffect(mediaItem.download ?: mediaItem.thumbnail) {
        // This is the same expression as the effect key. Without a key no event could match, so
        // nothing is collected. Collection runs until the card leaves composition or the key
        // changes.
        val key = mediaItem.download ?: mediaItem.thumbnail
        if (key.isNullOrBlank()) return@LaunchedEffect
        DownloadEvents.flow.collect { ev ->
            if (ev.key == key) {
                // Every matching event overwrites the id. That includes the event from this card's
                // own enqueue and events from any other card with the same download URL.
                downloadId = ev.id
            }
        }
    }


    // Only a long press starts a download; a plain tap does nothing. The result replaces
    // downloadId, so a failed enqueue that returns null clears an id shown earlier.
    MediaCardContainer(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .combinedClickable(
                onClick = {},
                onLongClick = {
                    downloadId = downloadInstagramMedia(context, mediaItem)
                }
            ),
        index = accentIndex,
        isCardTintEnabled = isCardTintEnabled
    ) {
        // The starting flags depend only on the thumbnail. With no thumbnail but an image download
        // URL, the image still loads from the download URL. Its error overlay shows until a
        // Success clears it, and the spinner never appears.
        var isLoadingImage by remember { mutableStateOf(!mediaItem.thumbnail.isNullOrEmpty()) }
        var imageError by remember { mutableStateOf(mediaItem.thumbnail.isNullOrEmpty()) }

        // Media Thumbnail Image
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(UiDefaults.imageCorner),
            contentAlignment = Alignment.Center
        ) {
            // For videos, prefer thumbnail, for images use thumbnail or download
            val imageUrl = when {
                // The thumbnail wins whenever it is present. The download URL is used only for
                // images, since a video file would not decode as a picture here.
                !mediaItem.thumbnail.isNullOrEmpty() -> mediaItem.thumbnail
                !mediaItem.download.isNullOrEmpty() && mediaItem.type == "image" -> mediaItem.download
                else -> ""
            }

            // With an empty URL no image is requested, so the overlays are driven only by the
            // starting flags set above.
            if (imageUrl.isNotEmpty()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .crossfade(false)
                        .build(),
                    contentDescription = "Media thumbnail",
                    modifier = Modifier.fillMaxWidth()  ,
                    onState = {
                        if (it is AsyncImagePainter.State.Error) {
                            // The Loading state is ignored; only Error and Success end the spinner
                            // and decide whether the error overlay shows.
                            isLoadingImage = false
                            imageError = true
                            Log.e("InstagramMedia", "Failed to load thumbnail: $imageUrl")
                        } else if (it is AsyncImagePainter.State.Success) {
                            isLoadingImage = false
                            imageError = false
                        }
                    },
                    contentScale = ContentScale.FillWidth

                )
                // Video indicator overlay
                if (mediaItem.type == "video") {
                    // This is a tinted circle centred over the image to mark videos; its inner Box
                    // has no content.
                    Surface(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(UiDefaults.overlayCircle),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                        }
                    }
                }
            }

            // Loading indicator
            if (isLoadingImage) {
                // matchParentSize sizes the scrim to the image box without changing how big that
                // box is measured.
                Surface(
                    modifier = Modifier.matchParentSize(),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
                ) {}
                CircularProgressIndicator()
            }

            // Error state
            if (imageError) {
                // This uses the same sizing as the loading scrim, so the tint covers exactly the
                // image area.
                Surface(
                    modifier = Modifier.matchParentSize(),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                ) {}
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.BrokenImage,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Image not available",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Media Info Section
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: Media info
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Type icon
                if (mediaItem.type == "video") {
                    Icon(
                        imageVector = Icons.Default.VideoLibrary,
                        contentDescription = "Video",
                        modifier = Modifier.size(32.dp),
                        tint = tint.title
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                }

                Column {
                    // Label/Quality
                    Text(
                        text = (mediaItem.label ?: "Unknown").uppercase(),
                        style = MaterialTheme.typography.labelMedium,
                        color = tint.title
                    )

                    // Type
                    Text(
                        text = "Type: ${mediaItem.type ?: "unknown"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Right: Download progress
            // The id shown here comes either from this card's own enqueue or from a matching
            // DownloadEvents emission.
            DownloadProgressButton(
                onClick = {
                    downloadId = downloadInstagramMedia(context, mediaItem)
                },
                downloadId = downloadId
            )
        }

    }
}

/**
 * Returns the DownloadManager id, or null when the item has no download URL. A thumbnail is never
 * downloaded in place of the media.
 */
internal fun downloadInstagramMedia(context: Context, mediaItem: MediaItem): Long? {
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    // Generate filename
    val type = mediaItem.type ?: "unknown"
    // The extension follows the type. For example, type "video" at time 1700 gives
    // "instagram_video_1700.mp4", and a null type becomes "unknown", giving
    // "instagram_unknown_1700.file".
    val extension = when (type) {
        "video" -> "mp4"
        "image" -> "jpg"
        else -> "file"
    }
    // The millisecond timestamp keeps file names apart between separate taps on the same item.
    val fileName = "instagram_${type}_${System.currentTimeMillis()}.$extension"

    // Use download URL if available, otherwise don't download
    val downloadUrl = mediaItem.download

    // The MIME type matches the extension chosen above, so "file" downloads are typed as
    // octet-stream.
    if (!downloadUrl.isNullOrEmpty()) {
        val mimeType = when (type) {
            "video" -> "video/mp4"
            "image" -> "image/jpeg"
            else -> "application/octet-stream"
        }

        // The file is saved to the public Downloads folder. A notification stays visible during
        // the download and after it completes, and both metered and roaming networks are allowed.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Instagram $type")
            .setDescription("Downloading Instagram media")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            .setMimeType(mimeType)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        // The emit happens only after enqueue returns an id. The id also goes back to the caller,
        // which stores it directly as well as through the event.
        return downloadManager.enqueue(request).also {
            // broadcast download queued event
            DownloadEvents.emit(downloadUrl, it)
        }
    }
    // Nothing is enqueued or emitted in this case, and the null return is written into the calling
    // card's downloadId.
    Log.e("InstagramFragment", "Download URL is null or empty")
    return null
}
