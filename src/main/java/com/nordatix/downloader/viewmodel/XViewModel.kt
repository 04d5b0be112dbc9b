/*
 * Looks up media for an X URL and reports progress to the UI as Idle, Loading, Success or Error
 * via uiState. fetchXMedia checks an in-memory map keyed by the exact URL string before going to
 * the network. Every non-null successful body is stored there for the ViewModel's lifetime.
 */
package com.nordatix.downloader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.XResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class XViewModel : ViewModel() {
    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Success(val response: XResponse) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    
    // Cache to store successful API responses
    private val urlCache = mutableMapOf<String, XResponse>()
    
    // Track the last URL that was fetched to avoid redundant requests
    private var lastFetchedUrl: String? = null

    fun fetchXMedia(url: String) {
        // Check cache first
        val cachedResponse = urlCache[url]
        // This hit also applies after resetState, since Idle does not empty the map.
        if (cachedResponse != null) {
            _uiState.value = UiState.Success(cachedResponse)
            lastFetchedUrl = url
            return
        }
        
        // If URL hasn't changed from last request and we already have a successful response, don't make another API call
        if (url == lastFetchedUrl && _uiState.value is UiState.Success) {
            return
        }
        
        // A new coroutine starts for every uncached call, and earlier ones keep running, so the
        // last reply to arrive wins.
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            try {
                val response = ApiClient.xApi.getXMedia(url)
                if (response.isSuccessful && response.body() != null) {
                    val xResponse = response.body()!!
                    
                    // Cache the successful response
                    urlCache[url] = xResponse
                    lastFetchedUrl = url
                    
                    _uiState.value = UiState.Success(xResponse)
                } else {
                    _uiState.value = UiState.Error("Failed to fetch media: ${response.message()}")
                }
            } catch (e: Exception) {
                // Covers any exception thrown by the call; a message-less exception shows as
                // "Network error: null".
                _uiState.value = UiState.Error("Network error: ${e.message}")
            }
        }
    }

    /**
     * Returning to Idle matters because StateFlow skips a value equal to the current one, so
     * emitting the same Success twice in a row would not reach collectors.
     */
    fun resetState() {
        _uiState.value = UiState.Idle
    }
}
