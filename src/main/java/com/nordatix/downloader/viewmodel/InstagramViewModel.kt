/*
 * Fetches Instagram media for a pasted URL through ApiClient and publishes the outcome as a
 * UiState on a StateFlow for the UI to observe. A call first checks an in-memory per-URL cache and
 * answers from it without a network request. Otherwise it launches a coroutine that moves the
 * state to Loading, then to Success or Error. Only responses with a non-empty media list are
 * cached and reported as Success. resetState returns the state to Idle but keeps the cache, so
 * asking for the same URL again is answered from memory.
 */
package com.nordatix.downloader.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordatix.downloader.api.ApiClient
import com.nordatix.downloader.data.InstagramResponse
import com.nordatix.downloader.data.MediaItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InstagramViewModel : ViewModel() {
    
    /**
     * Only this class writes the state; observers get the read-only uiState view, which starts at
     * Idle.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    
    // Cache to store successful responses by URL
    private val urlCache = mutableMapOf<String, InstagramResponse>()
    /**
     * Set only after a Success, whether it came from the cache or from a fresh fetch.
     */
    private var lastFetchedUrl: String? = null
    
    /**
     * A cache hit sets Success at once, before returning, so it never passes through Loading and
     * makes no API call.
     */
    fun fetchInstagramMedia(url: String) {
        // Check if we already have this URL cached
        urlCache[url]?.let { cachedResponse ->
            Log.d("InstagramViewModel", "Using cached data for URL: $url")
            _uiState.value = UiState.Success(cachedResponse)
            lastFetchedUrl = url
            return
        }
        
        // If the URL hasn't changed and we already have success state, don't make API call
        if (url == lastFetchedUrl && _uiState.value is UiState.Success) {
            Log.d("InstagramViewModel", "URL unchanged and already in success state: $url")
            return
        }
        
        // The state becomes Loading inside the coroutine, just before the request is made.
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            try {
                Log.d("InstagramViewModel", "Fetching media for URL: $url")
                
                val response = ApiClient.instagramApi.getInstagramMedia(url = url)
                
                // A failed HTTP status and a missing body both go to the else branch, which sets
                // Error and caches nothing, so a later call with the same URL tries the network
                // again.
                if (response.isSuccessful && response.body() != null) {
                    val instagramResponse = response.body()!!
                    Log.d("InstagramViewModel", "API Response: $instagramResponse")
                    // Logs each returned item; when media is null, the elvis branch logs a warning
                    // instead.
                    instagramResponse.media?.forEachIndexed { index, item: MediaItem ->
                        Log.d("InstagramViewModel", "Media $index: label=${item.label}, type=${item.type}, thumbnail=${item.thumbnail}, download=${item.download}")
                    } ?: Log.w("InstagramViewModel", "Media list is null")
                    
                    // Check if we have valid media
                    if (instagramResponse.media != null && instagramResponse.media.isNotEmpty()) {
                        // Cache the successful response
                        urlCache[url] = instagramResponse
                        lastFetchedUrl = url
                        _uiState.value = UiState.Success(instagramResponse)
                    } else {
                        // A null list and an empty list both end here and are not cached, so
                        // repeating the URL repeats the request.
                        _uiState.value = UiState.Error("No media found for this Instagram URL")
                    }
                } else {
                    // The status code goes only to the log; the Error shown to the UI carries just
                    // the HTTP message text.
                    val errorMessage = "API Error: ${response.code()} - ${response.message()}"
                    Log.e("InstagramViewModel", errorMessage)
                    _uiState.value = UiState.Error("Failed to fetch media: ${response.message()}")
                }
            } catch (e: Exception) {
                // Failures thrown by the request itself end here and become an Error state that
                // carries the exception message.
                Log.e("InstagramViewModel", "Network error", e)
                _uiState.value = UiState.Error("Network error: ${e.message}")
            }
        }
    }
    
    /**
     * Leaves urlCache and lastFetchedUrl untouched, so a later fetch of a cached URL goes straight
     * back to Success.
     */
    fun resetState() {
        _uiState.value = UiState.Idle
        // Don't reset lastFetchedUrl and cache here - let it persist for same URL fetches
    }
    
    /**
     * Diagnostic only: it logs the status code, body and error body of a fixed request and never
     * changes uiState.
     */
    fun testApiResponse() {
        viewModelScope.launch {
            try {
                Log.d("InstagramViewModel", "Testing API connection...")
                val response = ApiClient.instagramApi.getInstagramMedia(
                    url = "https://www.instagram.com/p/test/"
                )
                Log.d("InstagramViewModel", "Test API Response Code: ${response.code()}")
                Log.d("InstagramViewModel", "Test API Response Body: ${response.body()}")
                Log.d("InstagramViewModel", "Test API Response Error: ${response.errorBody()?.string()}")
            } catch (e: Exception) {
                Log.e("InstagramViewModel", "Test API Error", e)
            }
        }
    }
    
    /**
     * Idle and Loading carry no data, Success holds the parsed response, and Error holds a message
     * meant for display.
     */
    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        data class Success(val response: InstagramResponse) : UiState()
        data class Error(val message: String) : UiState()
    }
}
