/*
 * Shows the media fetched for an X/Twitter URL as a scrolling list of cards, and downloads a
 * chosen item through Android's DownloadManager. XFragment watches the view model's UI state and
 * starts a fetch whenever the URL changes to a non-blank value. On success, XMediaList draws one
 * XMediaItemCard per media item. Each card picks its variant with pickBestVariant and starts
 * downloadXMedia on a long press or through the progress button. Because downloadXMedia announces
 * every enqueued id on DownloadEvents, any card listening for the same URL also learns the id.
 */
package com.nordatix.downloader.fragments

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.nordatix.downloader.data.XMediaItem
import com.nordatix.downloader.data.XVariant
import com.nordatix.downloader.ui.components.DownloadProgressButton
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.viewmodel.XViewModel
import java.util.Locale

@Composable
fun XFragment(
    url: String,
    isCardTintEnabled: Boolean = true,
    model: XViewModel = viewModel()
) {
    // The composable recomposes whenever the view model publishes a new UiState.
    val state by model.uiState.collectAsState()

    // The effect is keyed on the URL, so recomposing with the same URL does not fetch again, while
    // a new URL restarts the effect.
    LaunchedEffect(url) {
        if (url.isNotBlank()) {
            model.fetchXMedia(url)
        } else {
            model.resetState()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The else branch draws nothing for any state not matched above.
        when (val result = state) {
            is XViewModel.UiState.Loading -> LoadingIndicator()
            is XViewModel.UiState.Success -> {
                val tweet = result.response
                XMediaList(
                    thumbnail = tweet.thumbnail,
                    mediaItems = tweet.media.orEmpty(),
                    isCardTintEnabled = isCardTintEnabled
                )
            }
            is XViewModel.UiState.Error -> ErrorMessage(result.message) { model.fetchXMedia(url) }
            is XViewModel.UiState.Idle -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Enter a Twitter/X URL to get started", style = MaterialTheme.typography.bodyLarge)
            }
            else -> {}
        }
    }
}

@Composable
fun XMediaList(thumbnail: String?, mediaItems: List<XMediaItem>, isCardTintEnabled: Boolean = true) {
    val scrollState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(), state = scrollState,
        contentPadding = UiDefaults.listPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // LazyColumn needs distinct keys, so items are keyed by their position and URL: two items
        // without a URL, or with the same one, still get keys of their own.
        itemsIndexed(mediaItems, key = { index, item -> "${index}_${item.url.orEmpty()}" }) { index, item ->
            XMediaItemCard(item = item, index = index, thumbnail = thumbnail, isCardTintEnabled = isCardTintEnabled)
        }
    }
}

@Composable
fun XMediaItemCard(item: XMediaItem, index: Int, thumbnail: String?, modifier: Modifier = Modifier, isCardTintEnabled: Boolean = true) {
    val context = LocalContext.current
    // Stays null until a download is enqueued for this card; DownloadProgressButton receives it to
    // show progress.
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // Track download ids announced for this item's best variant URL
    LaunchedEffect(item.variants) {
        // The URL comes from the same variant that a tap would download, for example the "1080p"
        // one out of "720p" and "1080p". Without a URL there is nothing to match, so no listening
        // starts.
        val url = pickBestVariant(item.variants)?.url.orEmpty()
        if (url.isEmpty()) return@LaunchedEffect
        // collect does not return on its own, so the listener lives until the card leaves
        // composition or its variants change. The id then follows whichever download for this URL
        // was announced most recently.
        DownloadEvents.flow.collect { (eventUrl, enqueuedId) ->
            if (eventUrl == url) downloadId = enqueuedId
        }
    }

    // The tint depends on the item's position, so neighbouring cards can be coloured differently.
    val cardTint = cardTint(index, enabled = isCardTintEnabled)

    // If no variant is usable, downloadXMedia returns null and the card's download id is cleared.
    // On success, the id is set both here and again by the DownloadEvents listener.
    val triggerDownload = {
        val bestVariant = pickBestVariant(item.variants)
        downloadId = downloadXMedia(context, bestVariant)
    }

    // The type is lowercased before comparison, so "Photo" and "photo" both count as a photo.
    val type = item.type?.lowercase()
    // A photo shows its own first image-MIME variant. Every other type shows the thumbnail shared
    // by the whole post, or nothing if that is null.
    val imageUrl = if (type == "photo") {
        item.variants.orEmpty().firstOrNull { it.mimeType?.startsWith("image") == true }?.url.orEmpty()
    } else thumbnail.orEmpty()
    // With no image to load the card starts in the error state rather than loading, because no
    // request would ever report back.
    var thumbLoading by remember { mutableStateOf(imageUrl.isNotEmpty()) }
    var thumbError by remember { mutableStateOf(imageUrl.isEmpty()) }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .combinedClickable(
                onClick = {},
                onLongClick = triggerDownload
            ),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardTint.container),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, cardTint.border)
    ) {
        Column(Modifier.padding(16.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (imageUrl.isNotEmpty()) {
                    // onState keeps the loading flag true only while the painter is in Loading. An
                    // error sets the error flag, and nothing here clears it again.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(imageUrl).crossfade(false).build(),
                        contentDescription = "Media thumbnail",
                        modifier = Modifier.fillMaxWidth(),
                        onState = { s -> thumbLoading = s is AsyncImagePainter.State.Loading; if (s is AsyncImagePainter.State.Error) thumbError = true },
                        contentScale = ContentScale.FillWidth
                    )
                    if (type == "video") {
                        // This circle is drawn over the image to mark a video.
                        Surface(Modifier.size(60.dp).clip(UiDefaults.overlayCircle), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)) {}
                    }
                }
                // The overlays are declared after the image, so they draw on top of it.
                // matchParentSize makes them cover the box exactly without making it grow.
                if (thumbLoading) {
                    Surface(Modifier.matchParentSize(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)) {}
                    CircularProgressIndicator()
                }
                // The loading and error overlays each draw on their own test, so both can show if
                // both flags are true.
                if (thumbError) {
                    Surface(Modifier.matchParentSize(), color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)) {}
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.BrokenImage, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        Text("Image not available", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    if (type == "video") {
                        Icon(Icons.Default.VideoLibrary, "Video", Modifier.size(32.dp), tint = cardTint.title)
                        Spacer(Modifier.width(16.dp))
                    }
                    Column {
                        // The label uppercases the raw type, so a missing type reads "UNKNOWN".
                        Text((item.type ?: "Unknown").uppercase(), color = cardTint.title, style = MaterialTheme.typography.labelMedium)
                        Text("Type: ${item.type ?: "unknown"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                DownloadProgressButton(onClick = triggerDownload, downloadId = downloadId)
            }
        }
    }
}

internal fun downloadXMedia(context: Context, variant: XVariant?): Long? {
    // With no variant or no URL, the function returns null quietly, without a toast.
    val url = variant?.url ?: return null
    // A photo's variant carries an image MIME type; it is saved as a JPEG, anything else as MP4.
    val photo = variant.mimeType?.startsWith("image") == true
    // The millisecond timestamp gives successive downloads different titles and file names.
    val name = if (photo) "x_photo_${System.currentTimeMillis()}" else "x_video_${System.currentTimeMillis()}"
    return try {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setDescription("Downloading from X/Twitter")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, if (photo) "$name.jpg" else "$name.mp4")
            .setMimeType(if (photo) "image/jpeg" else "video/mp4")
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = downloadManager.enqueue(request)
        // The event is sent only after enqueue succeeds, so listeners always receive a real id for
        // this URL.
        DownloadEvents.emit(url, id)
        id
    } catch (e: Exception) {
        // Any failure, such as an unparsable URI or a failed enqueue, shows a toast and returns
        // null. Callers store that null as the download id.
        Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
        null
    }
}

/**
 * Returns null for a null or empty list. Otherwise it returns the variant with the highest numeric
 * quality.
 */
internal fun pickBestVariant(variants: List<XVariant>?): XVariant? {
    if (variants.isNullOrEmpty()) {
        return null
    }
    fun qualityValue(quality: String?): Int {
        val normalized = quality?.trim()?.lowercase() ?: return 0
        // The text is trimmed and lowercased, then a trailing "p" is dropped. For example, "1080p"
        // gives 1080, " 720P " gives 720, and "HD", "" or null give 0.
        return normalized.removeSuffix("p").toIntOrNull() ?: 0
    }
    var best = variants.first()
    var bestScore = qualityValue(best.quality)
    for (i in 1 until variants.size) {
        val current = variants[i]
        val currentScore = qualityValue(current.quality)
        // The strict comparison keeps the earliest variant on a tie. For qualities "720p", "1080p"
        // and "1080P", the second variant wins. If every score is 0, the first variant is
        // returned.
        if (bestScore < currentScore) {
            best = current
            bestScore = currentScore
        }
    }
    return best
}
