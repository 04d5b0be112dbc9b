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
import kotlinx.coroutines.launch

class GeneratorHistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val _history = MutableStateFlow<List<GeneratorHistoryEntry>>(emptyList())
    val history: StateFlow<List<GeneratorHistoryEntry>> = _history.asStateFlow()

    init {
        loadHistory()
    }

    private fun loadHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            val loaded = GeneratorHistoryRepository.load(getApplication())
            // The list is kept newest first, which matches addEntry prepending new entries.
            _history.value = loaded.sortedByDescending { it.timestamp }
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
        // State updates right away. Saving runs later on the IO dispatcher, and each call starts
        // its own save of the list it was given.
        viewModelScope.launch(Dispatchers.IO) {
            GeneratorHistoryRepository.save(getApplication(), list)
        }
    }
}
