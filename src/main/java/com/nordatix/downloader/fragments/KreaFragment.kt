/*
 * Builds a Compose screen that collects image-generation settings, sends them to a remote
 * endpoint, previews the returned image and keeps a history of past results. KreaGeneratorFragment
 * holds every setting in a remembered MutableState seeded from PreferencesManager, and a
 * LaunchedEffect writes each change back through kreaPreferencesSync. Pressing Generate calls
 * onGenerateClick, which launches a coroutine that calls generateKreaImage on the IO dispatcher.
 * It then stores the returned URL for the preview card and adds an entry through
 * GeneratorHistoryViewModel. History rows copy an entry back into the same state holders, and both
 * the preview and the history download through downloadKreaImage, which enqueues a DownloadManager
 * request.
 */
package com.nordatix.downloader.fragments

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.components.GeneratorHistoryCard
import com.nordatix.downloader.ui.components.UiDefaults
import com.nordatix.downloader.ui.theme.cardTint
import com.nordatix.downloader.utils.DownloadEvents
import com.nordatix.downloader.utils.PreferencesManager
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * All state is created inside the scrolling Column, so it lives only while this composable stays
 * in composition; returning to the screen builds new holders and rereads the saved values from
 * PreferencesManager.
 */
@Composable
fun KreaGeneratorFragment(
    onBackClick: () -> Unit,
    isCardTintEnabled: Boolean = true
) {
    Surface(
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = onBackClick) {
                    kreaBackIcon()
                }

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = "Krea Generator",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Variables
            val context = LocalContext.current
            // The result callback is empty, so the user's answer to the notification permission
            // dialog is not acted on; generation goes ahead whether or not it is granted.
            val kreaLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { }
            // Each remember block reads its saved value only on the first composition. Later edits
            // live only in the state holder and reach preferences through the LaunchedEffect
            // further down.
            val kreaPrompt = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaPrompt(context))
            }
            val kreaRatio = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaRatio(context))
            }
            val kreaSteps = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaSteps(context))
            }
            val kreaCfgScale = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaCfgScale(context))
            }
            val kreaProvider = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaProvider(context))
            }
            val kreaSeed = remember {
                androidx.compose.runtime.mutableStateOf(PreferencesManager.getKreaSeed(context))
            }

            // Derived dimensions from ratio
            val kreaDimensions = androidx.compose.runtime.remember(kreaRatio.value) {
                // Every size keeps a 720 short side and scales the long side by the ratio, e.g.
                // "16:9" gives 720 × 16 / 9 = 1280 and "2.35:1" gives 720 × 2.35 = 1692. Any other
                // string, including the empty ratio a history entry can restore, falls back to
                // 720x1280, the same as "9:16". The card's aspectRatio table below must list the
                // same cases to stay consistent.
                when (kreaRatio.value) {
                    "16:9" -> 1280 to 720
                    "9:16" -> 720 to 1280
                    "4:3" -> 960 to 720
                    "3:2" -> 1080 to 720
                    "2:3" -> 720 to 1080
                    "4:5" -> 720 to 900
                    "1:1" -> 720 to 720
                    "2.35:1" -> 1692 to 720
                    else -> 720 to 1280
                }
            }
            val kreaWidth = kreaDimensions.first
            val kreaHeight = kreaDimensions.second

            // Persist on changes
            LaunchedEffect(
                kreaPrompt.value,
                kreaRatio.value,
                kreaSteps.value,
                kreaCfgScale.value,
                kreaProvider.value,
                kreaSeed.value
            ) {
                // The effect runs once on entering composition and again whenever any of the six
                // keys changes. Each keystroke in a text field therefore saves all six values, not
                // just the one that changed.
                kreaPreferencesSync(
                    context = context,
                    kreaPrompt = kreaPrompt,
                    kreaRatio = kreaRatio,
                    kreaSteps = kreaSteps,
                    kreaCfgScale = kreaCfgScale,
                    kreaProvider = kreaProvider,
                    kreaSeed = kreaSeed
                )
            }

            val tint = cardTint(0, isCardTintEnabled)
            // Null means nothing has been generated yet, which makes the preview card show its
            // placeholder text instead of an image.
            val kreaImageUrl = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
            val kreaLoading = remember { androidx.compose.runtime.mutableStateOf(false) }
            // The scope is cancelled when this composable leaves composition, which also cancels a
            // generation still running in it.
            val kreaScope = androidx.compose.runtime.rememberCoroutineScope()
            // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the
            // history list is not rebuilt on each recomposition.
            val historyVm: GeneratorHistoryViewModel = viewModel()
            // Collecting the flow as state makes the history card recompose whenever the view
            // model emits a new list.
            val history by historyVm.history.collectAsState()

            // Preview card
            key(isCardTintEnabled) {
                // Wrapping the card in key makes Compose discard and rebuild it when the tint flag
                // flips, rather than updating it in place. The border is drawn only when the
                // tint's border colour is not Transparent.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(
                            when (kreaRatio.value) {
                                "16:9" -> 16f / 9f
                                "9:16" -> 9f / 16f
                                "4:3" -> 4f / 3f
                                "3:2" -> 3f / 2f
                                "2:3" -> 2f / 3f
                                "4:5" -> 4f / 5f
                                "1:1" -> 1f
                                "2.35:1" -> 2.35f
                                else -> 9f / 16f
                            }
                        ),
                    shape = UiDefaults.imageCorner,
                    colors = CardDefaults.cardColors(
                        containerColor = tint.container
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = if (tint.border != Color.Transparent) BorderStroke(1.dp, tint.border) else null
                ) {
                    // The image URL and ratio are passed as state holders and read inside
                    // kreaCardContent, so a finished generation updates the preview without this
                    // screen passing a new value.
                    kreaCardContent(
                        kreaWidth = kreaWidth,
                        kreaHeight = kreaHeight,
                        kreaImageUrl = kreaImageUrl,
                        context = context,
                        kreaRatio = kreaRatio
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Prompt
            OutlinedTextField(
                value = kreaPrompt.value,
                onValueChange = { kreaPrompt.value = it },
                label = { kreaPromptLabel() },
                placeholder = { kreaPromptPlaceholder() },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Ratio chips
            Text(
                text = "Aspect Ratio",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected by string equality with the stored ratio, so a restored ratio
                // outside this list leaves every chip unselected.
                listOf("4:3", "3:2", "16:9", "2.35:1", "1:1", "4:5", "2:3", "9:16")
                    .forEach { ratio ->
                        FilterChip(
                            selected = kreaRatio.value == ratio,
                            onClick = { kreaRatio.value = ratio },
                            label = { aspectRatioChipLabel(ratio) },
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Steps + CFG
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both fields accept any text. onGenerateClick parses them later, and text that is
                // not a number sends the defaults of 30 steps and CFG scale 7.
                OutlinedTextField(
                    value = kreaSteps.value,
                    onValueChange = { kreaSteps.value = it },
                    label = { kreaStepsLabel() },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = kreaCfgScale.value,
                    onValueChange = { kreaCfgScale.value = it },
                    label = { kreaCfgScaleLabel() },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Provider chips
            Text(
                text = "Provider",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chosen string is sent unchanged as the provider query parameter; as with the
                // ratio chips, a value outside this list selects no chip.
                listOf("qwen", "krea-flux", "oss-krea", "k1").forEach { provider ->
                    FilterChip(
                        selected = kreaProvider.value == provider,
                        onClick = { kreaProvider.value = provider },
                        label = { providerChipLabel(provider) },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Seed
            OutlinedTextField(
                value = kreaSeed.value,
                onValueChange = { kreaSeed.value = it },
                label = { kreaSeedLabel() },
                placeholder = { kreaSeedPlaceholder() },
                modifier = Modifier.fillMaxWidth()
            )

            // Generate button
            Button(
                onClick = {
                    onGenerateClick(
                        context = context,
                        kreaScope = kreaScope,
                        kreaPrompt = kreaPrompt,
                        kreaLauncher = kreaLauncher,
                        kreaLoading = kreaLoading,
                        kreaWidth = kreaWidth,
                        kreaHeight = kreaHeight,
                        historyVm = historyVm,
                        kreaSeed = kreaSeed,
                        kreaSteps = kreaSteps,
                        kreaCfgScale = kreaCfgScale,
                        kreaProvider = kreaProvider,
                        kreaImageUrl = kreaImageUrl,
                        kreaRatio = kreaRatio
                    )
                },
                enabled = !kreaLoading.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                // The label and the button's enabled flag both read kreaLoading, so while a
                // request runs the button shows "Generating..." and ignores taps, allowing one
                // request at a time from here.
                kreaGenerateLabel(kreaLoading)
            }

            // History
            Spacer(modifier = Modifier.height(24.dp))
            // The view model's list is shared between generators, and only entries tagged "krea"
            // are shown here. Opening an entry writes its settings into this screen's state, which
            // the LaunchedEffect then persists.
            GeneratorHistoryCard(
                entries = history.filter { it.generator == "krea" },
                onOpen = { entry ->
                    kreaHistoryOpen(context, kreaPrompt, kreaRatio, kreaSteps, kreaCfgScale, kreaProvider, kreaSeed, entry)
                },
                onDownload = { entry ->
                    kreaHistoryDownload(context, entry)
                },
                onDelete = { entry ->
                    kreaHistoryDelete(historyVm, entry)
                },
                isCardTintEnabled = isCardTintEnabled
            )
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}

// API function to generate image
private suspend fun generateKreaImage(
    prompt: String,
    width: Int,
    height: Int,
    seed: Int,
    steps: Int,
    cfgScale: Float,
    provider: String
): String = withContext(Dispatchers.IO) {
    // Only the prompt is URL-encoded; the numbers and the provider string are inserted into the
    // query as they are.
    val encodedPrompt = java.net.URLEncoder.encode(prompt, "UTF-8")
    // cfgScale is a Float, so its string form always carries a decimal part, e.g. 7f is sent as
    // cfg_scale=7.0.
    val apiUrl =
        "${ApiClient.baseUrl}ai/krea?prompt=$encodedPrompt&width=$width&height=$height&seed=$seed&steps=$steps&cfg_scale=$cfgScale&provider=$provider"

    // The cast holds for the http and https URLs that openConnection returns HttpURLConnection
    // subclasses for; any other scheme makes it throw, and the caller's catch reports it.
    val connection = java.net.URL(apiUrl).openConnection() as java.net.HttpURLConnection
    try {
        connection.requestMethod = "GET"
        connection.setRequestProperty("accept", "application/json")

        // Reading responseCode is what sends the GET request and waits for the status line.
        val responseCode = connection.responseCode

        if (responseCode == 200) {
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonResponse = JSONObject(response)
            // A body without an "image_urls" array makes getJSONArray throw JSONException, which
            // reaches the caller just like the explicit exceptions below.
            val imageUrls = jsonResponse.getJSONArray("image_urls")

            if (imageUrls.length() > 0) {
                imageUrls.getString(0)
            } else {
                throw Exception("No image URLs returned from API")
            }
        } else {
            // errorStream can be null when the server sends no error body, so the message falls
            // back to "Unknown error".
            val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
            throw Exception("HTTP $responseCode: $errorResponse")
        }
    } finally {
        // Disconnect runs on success and on every throw, releasing the connection before the
        // exception reaches onGenerateClick.
        connection.disconnect()
    }
}

// Download function; returns the download id, or null if enqueueing failed
private fun downloadKreaImage(context: android.content.Context, imageUrl: String): Long? {
    // Any failure while building or enqueueing the request is turned into a Toast and a null
    // result instead of propagating to the click handler.
    return try {
        // Detect file extension from URL or default to webp
        val extension = when {
            // The checks look anywhere in the URL, including the query, and run in order. A URL
            // containing both ".png" and ".webp" is saved as png, and one ending in "image.jpeg"
            // as jpg.
            imageUrl.contains(".png", ignoreCase = true) -> "png"
            imageUrl.contains(".jpg", ignoreCase = true) || imageUrl.contains(".jpeg", ignoreCase = true) -> "jpg"
            imageUrl.contains(".webp", ignoreCase = true) -> "webp"
            else -> "webp"
        }

        val mimeType = when(extension) {
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            else -> "image/webp"
        }

        // The file name uses the current time in milliseconds, so two downloads started in the
        // same millisecond would ask for the same name in Downloads.
        val downloadRequest = DownloadManager.Request(Uri.parse(imageUrl))
            .setTitle("Krea Image")
            .setDescription("Downloading generated image...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "krea_${System.currentTimeMillis()}.$extension"
            )
            .setMimeType(mimeType)
            .addRequestHeader("User-Agent", "Mozilla/5.0 (Android)")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once with the id of the queued download; the transfer itself runs in
        // the system download service.
        val id = downloadManager.enqueue(downloadRequest)
        // Notify UI listeners that a new download was enqueued
        DownloadEvents.emit(imageUrl, id)

        Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
        id
    } catch (e: Exception) {
        // This Toast reports only enqueue failures; a download that fails later inside
        // DownloadManager is not reported here.
        Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
        null
    }
}

// UI helpers

@Composable
private fun kreaBackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Back"
    )
}

/**
 * Writes all six settings in one call, passing the current value of each holder, so the saved
 * config is always a full snapshot rather than a single changed field.
 */
private fun kreaPreferencesSync(
    context: Context,
    kreaPrompt: MutableState<String>,
    kreaRatio: MutableState<String>,
    kreaSteps: MutableState<String>,
    kreaCfgScale: MutableState<String>,
    kreaProvider: MutableState<String>,
    kreaSeed: MutableState<String>
) {
    PreferencesManager.saveKreaConfig(
        context,
        kreaPrompt.value,
        kreaRatio.value,
        kreaSteps.value,
        kreaCfgScale.value,
        kreaProvider.value,
        kreaSeed.value
    )
}

/**
 * Shows the generated image cropped to fill the card with a Download button in its bottom-right
 * corner. Before any result it shows the ratio and pixel size instead, e.g. "16:9 - 1280x720".
 */
@Composable
private fun kreaCardContent(
    kreaWidth: Int,
    kreaHeight: Int,
    kreaImageUrl: MutableState<String?>,
    context: Context,
    kreaRatio: MutableState<String>
) {
    val imageUrl = kreaImageUrl.value
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = "Generated image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The download id returned here is not used; progress is left to the system
            // notification and to listeners of DownloadEvents.
            Button(
                onClick = { downloadKreaImage(context, imageUrl) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
            ) {
                Text(text = "Download")
            }
        } else {
            // Placeholder showing the selected ratio and output size
            Text(
                text = "${kreaRatio.value} - ${kreaWidth}x$kreaHeight",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun kreaPromptLabel() {
    Text(text = "Prompt")
}

@Composable
private fun kreaPromptPlaceholder() {
    Text(text = "Describe the image you want to generate")
}

@Composable
private fun aspectRatioChipLabel(ratio: String) {
    Text(text = ratio)
}

@Composable
private fun kreaStepsLabel() {
    Text(text = "Steps")
}

@Composable
private fun kreaCfgScaleLabel() {
    Text(text = "CFG Scale")
}

@Composable
private fun providerChipLabel(provider: String) {
    Text(text = provider)
}

@Composable
private fun kreaSeedLabel() {
    Text(text = "Seed")
}

@Composable
private fun kreaSeedPlaceholder() {
    Text(text = "Random if empty")
}

@Composable
private fun kreaGenerateLabel(kreaLoading: MutableState<Boolean>) {
    // Reading kreaLoading.value inside this composable makes the label recompose whenever loading
    // starts or ends.
    Text(text = if (kreaLoading.value) "Generating..." else "Generate")
}

/**
 * Validates the prompt, sets the loading flag, then launches the request in kreaScope. The flag is
 * cleared in finally, so the Generate button is enabled again after success or failure. The
 * network call runs on the IO dispatcher inside generateKreaImage, while state writes and Toasts
 * here run in the scope's own context.
 */
private fun onGenerateClick(
    context: Context,
    kreaScope: CoroutineScope,
    kreaPrompt: MutableState<String>,
    kreaLauncher: ManagedActivityResultLauncher<String, Boolean>,
    kreaLoading: MutableState<Boolean>,
    kreaWidth: Int,
    kreaHeight: Int,
    historyVm: GeneratorHistoryViewModel,
    kreaSeed: MutableState<String>,
    kreaSteps: MutableState<String>,
    kreaCfgScale: MutableState<String>,
    kreaProvider: MutableState<String>,
    kreaImageUrl: MutableState<String?>,
    kreaRatio: MutableState<String>
) {
    // Download notifications need the runtime permission on Android 13+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // launch only shows the system dialog and returns at once, so the checks and generation
        // below continue without waiting for the user's answer.
        kreaLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // A prompt that is empty or only whitespace stops here, before the loading flag is set.
    if (kreaPrompt.value.isBlank()) {
        Toast.makeText(context, "Please enter a prompt", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is set before the coroutine starts, so the button is disabled within the same click
    // and a second tap cannot start a parallel request.
    kreaLoading.value = true
    kreaScope.launch {
        try {
            // Text that does not parse as an Int, including an empty field, gets a random seed
            // from 0 up to but not including Int.MAX_VALUE. Negative typed values such as "-5" are
            // sent as they are. The seed actually used is what the history entry stores.
            val seed = kreaSeed.value.toIntOrNull() ?: Random.nextInt(0, Int.MAX_VALUE)
            // Every field is read once, before the request, so edits made while it runs reach
            // neither the request nor the history entry. Width and height are the values captured
            // when the button was clicked.
            val prompt = kreaPrompt.value
            val ratio = kreaRatio.value
            val steps = kreaSteps.value.toIntOrNull()
            val cfgScale = kreaCfgScale.value.toFloatOrNull()
            val provider = kreaProvider.value
            val url = generateKreaImage(
                prompt = prompt,
                width = kreaWidth,
                height = kreaHeight,
                seed = seed,
                steps = steps ?: 30,
                cfgScale = cfgScale ?: 7f,
                provider = provider
            )
            // Setting the URL swaps the preview card from its placeholder to the image.
            kreaImageUrl.value = url
            // Steps and CFG scale are stored as parsed from the typed text, not the values sent. An
            // entry made from blank fields restores blank fields, even though 30 and 7 were sent.
            historyVm.addEntry(
                GeneratorHistoryEntry(
                    generator = "krea",
                    prompt = prompt,
                    imageUrl = url,
                    ratio = ratio,
                    steps = steps,
                    cfgScale = cfgScale,
                    provider = provider,
                    seed = seed.toString()
                )
            )
        } catch (e: Exception) {
            // Every failure from generateKreaImage ends here: a non-200 status shows "HTTP <code>:
            // <body>", and an empty image list shows the no-URLs message.
            Toast.makeText(context, "Generation failed: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            kreaLoading.value = false
        }
    }
}

/**
 * Copies a history entry into the screen's state holders; null fields become empty strings. The
 * LaunchedEffect then saves these values, replacing the previously stored settings.
 */
private fun kreaHistoryOpen(
    context: Context,
    kreaPrompt: MutableState<String>,
    kreaRatio: MutableState<String>,
    kreaSteps: MutableState<String>,
    kreaCfgScale: MutableState<String>,
    kreaProvider: MutableState<String>,
    kreaSeed: MutableState<String>,
    entry: GeneratorHistoryEntry
) {
    kreaPrompt.value = entry.prompt
    // An empty ratio selects no chip and falls back to 720x1280 with a 9:16 preview card. An empty
    // provider selects no chip and is sent as an empty provider parameter on the next generation.
    kreaRatio.value = entry.ratio.orEmpty()
    kreaSteps.value = entry.steps?.toString().orEmpty()
    kreaCfgScale.value = entry.cfgScale?.toString().orEmpty()
    kreaProvider.value = entry.provider.orEmpty()
    kreaSeed.value = entry.seed.orEmpty()
    Toast.makeText(context, "Settings loaded", Toast.LENGTH_SHORT).show()
}

/**
 * Downloads the stored URL directly, without generating again, so it only works while that URL
 * still serves the image.
 */
private fun kreaHistoryDownload(context: Context, entry: GeneratorHistoryEntry) {
    downloadKreaImage(context, entry.imageUrl)
}

/**
 * Removal goes through the view model, whose updated list then reaches the history card through
 * the collected state.
 */
private fun kreaHistoryDelete(historyVm: GeneratorHistoryViewModel, entry: GeneratorHistoryEntry) {
    historyVm.deleteEntry(entry)
}
