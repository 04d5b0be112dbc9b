package com.nordatix.downloader.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.data.GeneratorHistoryEntry
import com.nordatix.downloader.data.GeneratorHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GeneratorHistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val _history = MutableStateFlow<List<GeneratorHistoryEntry>>(emptyList())
    val history: StateFlow<List<GeneratorHistoryEntry>> = _history.asStateFlow()

    // The load and the saves run one at a time in the order they were started, so an older save
    // never lands after a newer one.
    private val io = Dispatchers.IO.limitedParallelism(1)

    init {
        loadHistory()
    }

    private fun loadHistory() {
        viewModelScope.launch(io) {
            val loaded = GeneratorHistoryRepository.load(getApplication())
            // The list is kept newest first, which matches addEntry prepending new entries. Entries
            // added while loading stay in front.
            _history.update { current -> (current + loaded.sortedByDescending { it.timestamp }).distinctBy { it.id } }
        }
    }

    fun addEntry(entry: GeneratorHistoryEntry) {
        // New entries go at the front, with no duplicate check.
        val newList = listOf(entry) + _history.value
        _history.value = newList
        persist(newList)
    }

    fun deleteEntry(entry: GeneratorHistoryEntry) {
        // Entries are removed by id, so every entry with that id is dropped.
        val newList = _history.value.filterNot { it.id == entry.id }
        _history.value = newList
        persist(newList)
    }

    fun clearHistory() {
        _history.value = emptyList()
        persist(emptyList())
    }

    private fun persist(list: List<GeneratorHistoryEntry>) {
        // State updates right away. Saving runs later on the IO lane, and each call starts its own
        // save of the list it was given.
        viewModelScope.launch(io) {
            GeneratorHistoryRepository.save(getApplication(), list)
        }
    }
}
