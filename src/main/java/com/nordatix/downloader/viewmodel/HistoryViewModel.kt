package com.nordatix.downloader.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.data.HistoryEntry
import com.nordatix.downloader.data.HistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val _history = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val history: StateFlow<List<HistoryEntry>> = _history.asStateFlow()

    // The load and the saves run one at a time in the order they were started, so an older save
    // never lands after a newer one.
    private val io = Dispatchers.IO.limitedParallelism(1)

    init {
        viewModelScope.launch(io) {
            val loadedHistory = HistoryRepository.load(getApplication())
            // The loaded order is used as is, after any entry added while loading. addEntry treats
            // index 0 as the most recent entry.
            _history.update { (it + loadedHistory).distinct() }
        }
    }

    fun addEntry(url: String, platform: String, timestamp: Long = System.currentTimeMillis()) {
        // Only add if it's different from the most recent history entry to avoid duplicates
        val lastEntry = _history.value.firstOrNull()
        // Only the newest entry is compared, so a URL repeated after a different one is still
        // added.
        if (lastEntry != null && lastEntry.url == url && lastEntry.platform == platform) {
            return // Skip adding duplicate entry
        }

        // Ensure unique timestamp by adding a small increment if necessary
        val lastTimestamp = _history.value.firstOrNull()?.timestamp ?: 0L
        // This keeps timestamps at the head strictly increasing, e.g. a new timestamp 1000 with
        // the head at 1000 becomes 1001.
        val uniqueTimestamp = if (timestamp <= lastTimestamp) {
            lastTimestamp + 1L
        } else {
            timestamp
        }

        val newList = listOf(HistoryEntry(url, uniqueTimestamp, platform)) + _history.value
        _history.value = newList
        persist(newList)
    }

    fun deleteEntry(entry: HistoryEntry) {
        // Every entry equal to the given one is removed.
        val newList = _history.value.filterNot { it == entry }
        _history.value = newList
        persist(newList)
    }

    fun clearHistory() {
        _history.value = emptyList()
        persist(emptyList())
    }

    private fun persist(list: List<HistoryEntry>) {
        viewModelScope.launch(io) {
            HistoryRepository.save(getApplication(), list)
        }
    }
}
