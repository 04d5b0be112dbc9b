/*
 * Holds two generator screens: a form that builds an image request and keeps its settings, and a
 * paged browser for choosing a model. The form seeds its state from PreferencesManager, writes it
 * back after edits settle, sends it through ApiClient.generatorApi, and records each result in
 * GeneratorHistoryViewModel, whose entries can load a past configuration back into the form. The
 * browser reloads from the first page whenever the sort changes and shares its list, cursor and
 * page flag with the scroll collector that fetches further pages. A chosen model reaches the form
 * through the selectedModelId parameter.
 */
package com.nordatix.downloader.fragments

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.components.GeneratorHistoryCard
import com.nordatix.downloader.ui.components.downloadHistoryImage
import com.nordatix.downloader.ui.components.modelsWarningConfirmContent
import com.nordatix.downloader.ui.components.modelsWarningDismissContent
import com.nordatix.downloader.utils.PreferencesManager
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * PixAI generation. The first time the model browser is opened, a warning dialog asks first; once
 * confirmed it is not shown again.
 */
@Composable
fun PixAIGeneratorFragment(
    onHomeClick: () -> Unit,
    onModelClick: () -> Unit,
    selectedModelId: String,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    // Each field reads its saved value once, when first composed; later preference writes do not
    // reload it while this screen stays in composition.
    val prompt = remember { mutableStateOf(PreferencesManager.getPixAIPrompt(context)) }
    val modelId = remember { mutableStateOf(PreferencesManager.getPixAIModelId(context)) }
    val negativePrompt = remember { mutableStateOf(PreferencesManager.getPixAINegativePrompt(context)) }
    val seed = remember { mutableStateOf(PreferencesManager.getPixAISeed(context)) }
    val nsfw = remember { mutableStateOf(PreferencesManager.getPixAINsfw(context)) }
    val scale = remember { mutableStateOf(PreferencesManager.getPixAIScale(context)) }
    val ratio = remember { mutableStateOf(PreferencesManager.getPixAIRatio(context)) }
    // Null until a generation succeeds and held only in memory, so the result card is gone once
    // the screen leaves composition, while history still has the image.
    val imageUrl = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val showWarningDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Resolved from the nearest ViewModelStoreOwner, so its list outlives this composable and can
    // hold entries of other generators, hence the filter below.
    val historyVm: GeneratorHistoryViewModel = viewModel()
    val history by historyVm.history.collectAsState()

    // Runs on first composition and again each time the caller passes a different selectedModelId.
    LaunchedEffect(selectedModelId) { applySelectedModel(selectedModelId, modelId) }
    // Debounced save: a change to any of these keys cancels the running effect, delay included, so
    // preferences are written only after 500 ms without edits. Typing five characters 100 ms apart
    // gives one save, 500 ms after the last.
    LaunchedEffect(prompt.value, modelId.value, negativePrompt.value, seed.value, nsfw.value, scale.value, ratio.value) {
        delay(500)
        PreferencesManager.savePixAIConfig(
            context, prompt.value, modelId.value, negativePrompt.value, seed.value, nsfw.value, scale.value, ratio.value
        )
    }

    if (showWarningDialog.value) {
        AlertDialog(
            onDismissRequest = DismissWarningDialogAction(showWarningDialog),
            title = { Text("Before you browse") },
            text = { Text("The model list comes from the community and may include NSFW content.") },
            confirmButton = {
                TextButton(onClick = ConfirmModelsWarningAction(context, onModelClick, showWarningDialog), content = modelsWarningConfirmContent)
            },
            dismissButton = {
                TextButton(onClick = DismissWarningDialogAction(showWarningDialog), content = modelsWarningDismissContent)
            }
        )
    }

    GeneratorScaffold("PixAI Generator", onHomeClick) {
        imageUrl.value?.let { url ->
            GeneratedImageCard(url, isTintEnabled) { downloadHistoryImage(context, url, "pixai") }
        }
        OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
        // Goes straight to the browser once hasShownModelsWarning reports true; until then it
        // raises the warning dialog, whose confirm action receives onModelClick.
        PickerRow("model", modelId.value) {
            if (PreferencesManager.hasShownModelsWarning(context)) onModelClick() else showWarningDialog.value = true
        }
        OutlinedTextField(negativePrompt.value, { negativePrompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Negative prompt") })
        OutlinedTextField(seed.value, { seed.value = it }, Modifier.fillMaxWidth(), label = { Text("Seed") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("NSFW", modifier = Modifier.weight(1f))
            Switch(checked = nsfw.value, onCheckedChange = { nsfw.value = it })
        }
        Text("Scale: ${scale.value.roundToInt()}")
        // Values snap to whole steps: a drag to 7.6 stores 8.0, so the label, the request and the
        // rounded history value agree, within the 1 to 20 range.
        Slider(value = scale.value, onValueChange = { scale.value = it.roundToInt().toFloat() }, valueRange = 1f..20f)
        ChoiceChips("Aspect Ratio", generatorRatios, ratio.value) { ratio.value = it }
        // The button shows the shared loading flag, which launchGeneration also receives with the
        // scope and the prompt.
        GenerateButton(loading.value) {
            launchGeneration(context, scope, prompt.value, loading) {
                // The fields are read once, before the request, so edits made while it runs do not
                // reach the history entry.
                val sentModel = modelId.value
                val sentNegative = negativePrompt.value
                val sentSeed = seed.value
                val sentNsfw = nsfw.value
                val sentScale = scale.value
                val sentRatio = ratio.value
                val response = ApiClient.generatorApi.generatePixAI(
                    prompt.value, sentModel, sentNegative, sentSeed, sentNsfw, sentScale, sentRatio
                )
                // An empty image list throws here, so neither the shown image nor the history
                // changes, and the exception leaves this block for launchGeneration.
                val url = response.images.firstOrNull() ?: throw Exception("No image returned")
                imageUrl.value = url
                // The entry keeps the prompt echoed in the response rather than the field's text,
                // and the scale rounded to an Int, e.g. 6.0 becomes 6.
                historyVm.addEntry(
                    GeneratorHistoryEntry(
                        generator = "pixai",
                        imageUrl = url,
                        prompt = response.prompt,
                        modelId = sentModel,
                        negativePrompt = sentNegative,
                        seed = sentSeed,
                        nsfw = sentNsfw,
                        scale = sentScale.roundToInt(),
                        ratio = sentRatio
                    )
                )
            }
        }
        // Only this generator's entries are listed. Opening one writes every field back; missing
        // values fall back to an empty string, NSFW off, scale 6 and ratio 9:16. Because these
        // fields are the save effect's keys, a restore is also persisted after the 500 ms
        // debounce.
        GeneratorHistoryCard(
            entries = history.filter { it.generator == "pixai" },
            onOpen = { entry ->
                prompt.value = entry.prompt
                modelId.value = entry.modelId.orEmpty()
                negativePrompt.value = entry.negativePrompt.orEmpty()
                seed.value = entry.seed.orEmpty()
                nsfw.value = entry.nsfw ?: false
                scale.value = entry.scale?.toFloat() ?: 6f
                ratio.value = entry.ratio ?: "9:16"
                Toast.makeText(context, "Configuration restored from history", Toast.LENGTH_SHORT).show()
            },
            onDownload = { downloadHistoryImage(context, it.imageUrl, "pixai") },
            onDelete = DeleteHistoryEntryAction(historyVm),
            isCardTintEnabled = isTintEnabled
        )
    }
}

/**
 * Model browser: a sort chip reloads from the first page; scrolling near the end loads the next
 * page by cursor.
 */
@Composable
fun PixAIModelsFragment(
    onBackClick: () -> Unit,
    onModelSelected: (String) -> Unit,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    val models = remember { mutableStateOf<List<PixAIModel>>(emptyList()) }
    val hasNextPage = remember { mutableStateOf(false) }
    // Starts true so the spinner shows before the first page arrives.
    val isLoading = remember { mutableStateOf(true) }
    val lastCursor = remember { mutableStateOf<String?>(null) }
    val selectedSort = remember { mutableStateOf(pixAISorts.first()) }
    val gridState = rememberLazyStaggeredGridState()
    val scope = rememberCoroutineScope()

    // Keyed on the sort: picking another chip cancels any load in progress and restarts here,
    // clearing the list and passing a null cursor so the new order starts from its first page. The
    // finally block clears the flag on success and failure alike.
    LaunchedEffect(selectedSort.value) {
        isLoading.value = true
        models.value = emptyList()
        try {
            loadModels(selectedSort.value, null) { resp ->
                models.value = resp.items
                lastCursor.value = resp.lastCursor
                hasNextPage.value = resp.hasNextPage
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to load models: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            isLoading.value = false
        }
    }
    // gridState is remembered, so this collection starts once and lasts as long as the screen.
    // snapshotFlow emits whenever the index from LastVisibleIndexProvider changes, and
    // ModelsScrollCollector gets the same list, cursor, page flag and loading state as the sort
    // effect above.
    LaunchedEffect(gridState) {
        snapshotFlow(LastVisibleIndexProvider(gridState))
            .collect(ModelsScrollCollector(scope, models, hasNextPage, isLoading, lastCursor, context, selectedSort))
    }

    GeneratorScaffold("PixAI Models", onBackClick, scrollable = false) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pixAISorts.forEach { sort ->
                FilterChip(
                    selected = selectedSort.value == sort,
                    onClick = SortChipClick(sort, selectedSort),
                    label = { SortChipLabel(sort).invoke() }
                )
            }
        }
        // The full spinner shows only for an empty list, so loading a further page keeps the grid
        // on screen.
        if (isLoading.value && models.value.isEmpty()) LoadingIndicator()
        BrowserGrid(gridState, ModelsGridContent(models, onModelSelected, onBackClick, isTintEnabled, isLoading))
    }
}
