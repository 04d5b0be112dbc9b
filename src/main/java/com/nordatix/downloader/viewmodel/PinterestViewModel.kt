/*
 * Turns a Pinterest URL into a stream of screen states. fetchPinterestMedia first answers from an
 * in-memory cache; otherwise it launches a request on viewModelScope and moves uiState from
 * Loading to Success or Error. Only responses with a non-blank original field are cached, keyed by
 * the exact URL string, and lastFetchedUrl records the latest successful URL. resetState returns
 * the screen to Idle without clearing the cache.
 */
package com.nordatix.downloader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.PinterestResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PinterestViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    /**
     * Entries live as long as the ViewModel and are never evicted, and a URL that differs by even
     * one character is a separate entry.
     */
    private val urlCache = mutableMapOf<String, PinterestResponse>()
    private var lastFetchedUrl: String? = null

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Success(val response: PinterestResponse) : UiState()
        data class Error(val message: String) : UiState()
    }

    fun fetchPinterestMedia(url: String) {
        urlCache[url]?.let {
            _uiState.value = UiState.Success(it)
            lastFetchedUrl = url
            return
        }

        if (url == lastFetchedUrl && _uiState.value is UiState.Success) return

        viewModelScope.launch {
            _uiState.value = UiState.Loading
            try {
                val response = ApiClient.pinterestApi.getPinterestMedia(url)
                if (response.isSuccessful && response.body() != null) {
                    val resp = response.body()!!
                    // An HTTP success whose original is null or blank becomes Error and is not
                    // cached, so the next call for that URL goes to the network again.
                    if (resp.original.isNullOrBlank()) {
                        _uiState.value = UiState.Error("No media found for this Pinterest URL")
                    } else {
                        urlCache[url] = resp
                        lastFetchedUrl = url
                        _uiState.value = UiState.Success(resp)
                    }
                } else {
                    _uiState.value = UiState.Error("Failed to fetch media: ${response.message()}")
                }
            } catch (e: Exception) {
                _uiState.value = UiState.Error("Network error: ${e.message}")
            }
        }
    }

    fun resetState() {
        _uiState.value = UiState.Idle
    }
}
