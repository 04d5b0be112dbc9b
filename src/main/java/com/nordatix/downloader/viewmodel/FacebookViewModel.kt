/*
 * Looks up media for a URL through ApiClient and publishes the result as a UiState flow the UI can
 * observe. Each call first checks an in-memory cache keyed by URL. On a miss it launches a
 * coroutine that sets Loading and then ends in Success or Error. Only replies with a true status
 * and non-empty media are cached, so failed URLs can be fetched again. resetState puts the flow
 * back to Idle.
 */
package com.nordatix.downloader.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.FacebookResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FacebookViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Cache to store responses for URLs to avoid duplicate API calls
    private val urlCache = mutableMapOf<String, FacebookResponse>()
    /**
     * Set together with a cache entry, both on a cache hit and on a cached fetch.
     */
    private var lastFetchedUrl: String? = null

    fun fetchFacebookMedia(url: String) {
        // Check if URL is already in cache
        if (urlCache.containsKey(url)) {
            Log.d("FacebookViewModel", "Using cached data for URL: $url")
            // The !! holds because containsKey was just true for this key.
            _uiState.value = UiState.Success(urlCache[url]!!)
            lastFetchedUrl = url
            return
        }

        // Avoid duplicate fetches for the same URL if already in success state
        if (url == lastFetchedUrl && _uiState.value is UiState.Success) {
            Log.d("FacebookViewModel", "URL unchanged and already in success state: $url")
            return
        }

        viewModelScope.launch {
            // Loading is set inside the coroutine, so a cache hit never shows Loading.
            _uiState.value = UiState.Loading
            try {
                Log.d("FacebookViewModel", "Fetching media for URL: $url")
                val response = ApiClient.facebookApi.getFacebookMedia(url)
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    Log.d("FacebookViewModel", "API Response: $data")
                    // Only a status equal to true continues; anything else becomes a processing
                    // error.
                    if (data.status == true) {
                        // An empty or missing media list is reported but not cached, so the same
                        // URL is fetched again next time.
                        if (!data.media.isNullOrEmpty()) {
                            // Cache the response for this URL
                            urlCache[url] = data
                            lastFetchedUrl = url
                            _uiState.value = UiState.Success(data)
                        } else {
                            _uiState.value = UiState.Error("No media found for this Facebook URL")
                        }
                    } else {
                        _uiState.value = UiState.Error("Failed to process Facebook URL")
                    }
                } else {
                    Log.e("FacebookViewModel", "API Error: ${response.code()} - ${response.message()}")
                    _uiState.value = UiState.Error("Failed to fetch media: ${response.message()}")
                }
            } catch (e: Exception) {
                Log.e("FacebookViewModel", "Network error", e)
                _uiState.value = UiState.Error("Network error: ${e.message}")
            }
        }
    }

    // Reset state to allow new requests
    fun resetState() {
        _uiState.value = UiState.Idle
    }

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Success(val response: FacebookResponse) : UiState()
        data class Error(val message: String) : UiState()
    }
}
