/*
 * Each test builds a helper directly, with mutableStateOf holders in place of screen state, and
 * checks those holders after every step. Cases that need the network start the test service, then
 * poll with await until loading clears. Each collector is fed item indexes through emit, in the
 * same way a scroll position flow would feed it.
 */
package com.nordatix.downloader

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.data.GeneratorHistoryRepository
import com.nordatix.downloader.fragments.KusaStyle
import com.nordatix.downloader.fragments.KusaStylesScrollCollector
import com.nordatix.downloader.fragments.ModelsScrollCollector
import com.nordatix.downloader.fragments.PixAIModel
import com.nordatix.downloader.fragments.RestoreHistoryEntryAction
import com.nordatix.downloader.viewmodel.GeneratorHistoryViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the generator screens rest on: history, restore defaults, browser paging. */
@RunWith(AndroidJUnit4::class)
class GeneratorRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun historyPrependsDeletesByIdAndReloadsNewestFirst() {
        // The view model loads in the background: a stored entry shows when that load is done.
        // Every change saves the whole list in its own background write, so the test lets each
        // write finish before the next change.
        val stored = GeneratorHistoryEntry(timestamp = 3, generator = "pixai", imageUrl = "u0", prompt = "stored")
        runBlocking { GeneratorHistoryRepository.save(app, listOf(stored)) }
        // The view model's initial load must first deliver the one stored entry.
        val vm = GeneratorHistoryViewModel(app)
        vm.history.await { it == listOf(stored) }
        val old = GeneratorHistoryEntry(timestamp = 1, generator = "krea", imageUrl = "u1", prompt = "old")
        val new = GeneratorHistoryEntry(timestamp = 2, generator = "kusa", imageUrl = "u2", prompt = "new")
        vm.addEntry(new)
        Thread.sleep(200)
        vm.addEntry(old)
        // addEntry prepends, ignoring timestamps: adding new and then old gives old, new, stored.
        assertEquals(listOf(old, new, stored), vm.history.value)
        Thread.sleep(200)
        // Deletion matches by id rather than by content, so a copy with a changed prompt still
        // removes old.
        vm.deleteEntry(old.copy(prompt = "same id"))
        assertEquals(listOf(new, stored), vm.history.value)
        Thread.sleep(200)
        vm.addEntry(old)
        Thread.sleep(200)
        // A fresh view model reads the saved list newest first by timestamp: 3, 2 and 1 give
        // stored, new, old, even though old was prepended last in memory.
        GeneratorHistoryViewModel(app).history.await { it == listOf(stored, new, old) }
    }

    @Test
    fun restoreFallsBackToDefaults() {
        // All six fields start as stale, so each one must be overwritten by the restore.
        val fields = List(6) { mutableStateOf("stale") }
        RestoreHistoryEntryAction(app, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5])
            .invoke(GeneratorHistoryEntry(generator = "piclumen", imageUrl = "u", prompt = "p"))
        // The entry sets only the generator, image and prompt, so the other five fields fall back
        // to defaults: empty, 9:16, 20, 3 and empty.
        assertEquals(listOf("p", "", "9:16", "20", "3", ""), fields.map { it.value })
    }

    @Test
    fun modelsLoadNearTheEndOnlyWithACursorAndANextPage() = runBlocking {
        TestService.start()
        val models = mutableStateOf(List(20) { PixAIModel("m$it", "M$it", "t") })
        val hasNextPage = mutableStateOf(true)
        val isLoading = mutableStateOf(false)
        val cursor = mutableStateOf<String?>("20")
        // The collector starts with 20 models, the cursor at 20, a next page available, and the
        // trending sort.
        val collector = ModelsScrollCollector(MainScope(), models, hasNextPage, isLoading, cursor, app, mutableStateOf("trending"))

        // Index 13 is too far from the end of 20 items to trigger a load.
        collector.emit(13)
        assertFalse(isLoading.value)
        // At the last index, a missing cursor still blocks a load.
        cursor.value = null
        collector.emit(19)
        assertFalse(isLoading.value)
        cursor.value = "20"
        // So does hasNextPage being false, even with a cursor.
        hasNextPage.value = false
        collector.emit(19)
        assertFalse(isLoading.value)

        hasNextPage.value = true
        // With both a cursor and a next page, index 14 already counts as near the end, and
        // isLoading is set at once.
        collector.emit(14)
        assertTrue(isLoading.value)
        // A throwaway flow is used only for await's polling loop; the condition itself reads
        // isLoading.
        MutableStateFlow(0).await { !isLoading.value }
        // The fetched page adds 20 models and moves the cursor from 20 to 40.
        assertEquals(40, models.value.size)
        assertEquals("40", cursor.value)
    }

    @Test
    fun stylesLoadTheNextPageOnlyWhilePageIsBelowPages() = runBlocking {
        TestService.start()
        val styles = mutableStateOf(List(20) { KusaStyle(it, "S$it", "s$it", "i") })
        val hasNextPage = mutableStateOf(true)
        val isLoading = mutableStateOf(false)
        val page = mutableStateOf(1)
        val collector = KusaStylesScrollCollector(MainScope(), styles, hasNextPage, isLoading, app, page)

        // Index 13 of 20 styles is not near enough to the end.
        collector.emit(13)
        assertFalse(isLoading.value)
        for (expectedPage in 2..3) {
            // Each emit at the last index loads one page and advances page by one, to 2 and then
            // 3.
            collector.emit(styles.value.size - 1)
            MutableStateFlow(0).await { !isLoading.value }
            assertEquals(expectedPage, page.value)
        }
        // After page 3 there are 45 styles and no next page, so an emit at the last index, 44,
        // starts nothing.
        assertEquals(45, styles.value.size)
        assertFalse(hasNextPage.value)
        collector.emit(44)
        assertFalse(isLoading.value)
    }
}
