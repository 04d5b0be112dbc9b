/*
 * Piclumen screens: the generator form and its model browser. The generator holds each field in
 * remembered state seeded from PreferencesManager, sends the fields as typed to generatePiclumen,
 * shows the first returned image and records it in history. History entries can refill the form.
 * The model browser loads the whole model list once and reports a pick through onModelSelected.
 */
package com.nordatix.downloader.fragments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.ui.components.GeneratorHistoryCard
import com.nordatix.downloader.utils.PreferencesManager
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel

/**
 * Piclumen generation: the form is seeded from the stored config and saved half a second after
 * each change; a model picked in the browser replaces the model id.
 */
@Composable
fun PiclumenGeneratorFragment(
    onHomeClick: () -> Unit,
    onModelClick: () -> Unit,
    selectedModelId: String,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    // Seeded once when the screen enters composition; later changes come from typing, a picked
    // model or a restored history entry.
    val prompt = remember { mutableStateOf(PreferencesManager.getPiclumenPrompt(context)) }
    val modelId = remember { mutableStateOf(PreferencesManager.getPiclumenModelId(context)) }
    val ratio = remember { mutableStateOf(PreferencesManager.getPiclumenRatio(context)) }
    val steps = remember { mutableStateOf(PreferencesManager.getPiclumenSteps(context)) }
    val cfg = remember { mutableStateOf(PreferencesManager.getPiclumenCfg(context)) }
    val seedText = remember { mutableStateOf(PreferencesManager.getPiclumenSeed(context)) }
    // Null until a generation succeeds, so no result card is drawn before then.
    val imageUrl = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val historyVm: GeneratorHistoryViewModel = viewModel()
    val history by historyVm.history.collectAsState()

    // Runs on the first composition and again each time selectedModelId changes, giving
    // applySelectedModel the new id and the modelId holder.
    LaunchedEffect(selectedModelId) { applySelectedModel(selectedModelId, modelId) }
    // A change to any of the six fields restarts this effect, cancelling a save that is still
    // waiting to run.
    LaunchedEffect(prompt.value, modelId.value, ratio.value, steps.value, cfg.value, seedText.value) {
        savePiclumenConfigAfterDelay(context, prompt, modelId, ratio, steps, cfg, seedText)
    }

    GeneratorScaffold("Piclumen Generator", onHomeClick) {
        imageUrl.value?.let { url ->
            GeneratedImageCard(url, isTintEnabled) { DownloadPiclumenImageAction(context, imageUrl)() }
        }
        OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
        PickerRow("model", modelId.value, onModelClick)
        ChoiceChips("Aspect Ratio", generatorRatios, ratio.value) { ratio.value = it }
        // Steps and CFG share the row, each taking half the width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(steps.value, { steps.value = it }, Modifier.weight(1f), label = { Text("Steps") })
            OutlinedTextField(cfg.value, { cfg.value = it }, Modifier.weight(1f), label = { Text("CFG") })
        }
        OutlinedTextField(seedText.value, { seedText.value = it }, Modifier.fillMaxWidth(), label = { Text("Seed") })
        GenerateButton(loading.value) {
            launchGeneration(context, scope, prompt.value, loading) {
                // The fields are read once, before the request, so edits made while it runs do not
                // reach the history entry.
                val sentModel = modelId.value
                val sentRatio = ratio.value
                // These are sent as the typed strings, but history keeps steps and cfg through
                // toIntOrNull, so "30" stores 30 while "7.5" or "" stores null.
                val sentSteps = steps.value
                val sentCfg = cfg.value
                val sentSeed = seedText.value
                val response = ApiClient.generatorApi.generatePiclumen(
                    prompt.value, sentModel, sentRatio, sentSteps, sentCfg, sentSeed
                )
                // Only the first image is used. An empty list throws, which launchGeneration
                // reports in a toast while the old image stays on screen.
                val url = response.images.firstOrNull() ?: throw Exception("No image returned")
                imageUrl.value = url
                // The entry stores response.prompt, as returned by the service, together with the
                // fields captured above.
                historyVm.addEntry(
                    GeneratorHistoryEntry(
                        generator = "piclumen",
                        imageUrl = url,
                        prompt = response.prompt,
                        modelId = sentModel,
                        ratio = sentRatio,
                        steps = sentSteps.toIntOrNull(),
                        cfg = sentCfg.toIntOrNull(),
                        seed = sentSeed
                    )
                )
            }
        }
        // Only Piclumen entries appear, and RestoreHistoryEntryAction gets every field holder it
        // may refill.
        GeneratorHistoryCard(
            entries = history.filter { it.generator == "piclumen" },
            onOpen = RestoreHistoryEntryAction(context, prompt, modelId, ratio, steps, cfg, seedText),
            onDownload = { DownloadHistoryImageAction(context)(it.imageUrl) },
            onDelete = DeleteHistoryEntryAction(historyVm),
            isCardTintEnabled = isTintEnabled
        )
    }
}

/**
 * Model browser: loads the full list once on entry with no paging, shows it in the two-column grid
 * and hands the grid content the selection and back callbacks.
 */
@Composable
fun PiclumenModelsFragment(
    onBackClick: () -> Unit,
    onModelSelected: (String) -> Unit,
    isTintEnabled: Boolean
) {
    val context = LocalContext.current
    val models = remember { mutableStateOf<List<PiclumenModel>>(emptyList()) }
    // Starts true so the indicator shows during the first load.
    val isLoading = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { loadPiclumenModelsInto(context, models, isLoading) }

    GeneratorScaffold("Piclumen Models", onBackClick, scrollable = false) {
        // The indicator shows only while the list is still empty; the grid is composed beneath it
        // either way.
        if (isLoading.value && models.value.isEmpty()) LoadingIndicator()
        BrowserGrid(content = PiclumenModelsGridContent(models, onModelSelected, onBackClick, isTintEnabled, isLoading))
    }
}
