/*
 * Holds the screen's Compose-observable input state: the URL text field, the URL and platform type
 * of the content being shown, and a selected index. All setters are private, so every change goes
 * through the methods below. loadContent classifies the typed text with UrlValidator and commits
 * it only when a platform matches. clearContent empties the field and the committed content.
 */
package com.nordatix.downloader.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.nordatix.downloader.utils.UrlValidator

class MainViewModel : ViewModel() {
    var url by mutableStateOf(TextFieldValue(""))
        private set
    
    /**
     * Changed only by loadContent and clearContent, together with contentType.
     */
    var currentContentUrl by mutableStateOf("")
        private set
    
    var contentType by mutableStateOf("")
        private set
    
    /**
     * clearContent does not reset this value, so it keeps its last index.
     */
    var selectedIndex by mutableStateOf(0)
        private set
    
    fun updateUrl(newUrl: TextFieldValue) {
        url = newUrl
    }
    
    fun updateSelectedIndex(index: Int) {
        selectedIndex = index
    }
    
    /**
     * Checks run in order, and the first platform match that also passes isValidUrl wins. Text
     * that matches no platform, or fails validation, yields "".
     */
    fun getSupportedUrlType(urlText: String): String {
        return when {
            UrlValidator.isInstagramUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "instagram"
            UrlValidator.isTikTokUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "tiktok"
            UrlValidator.isFacebookUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "facebook"
            UrlValidator.isXUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "x"
            UrlValidator.isPinterestUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "pinterest"
            UrlValidator.isThreadsUrl(urlText) && UrlValidator.isValidUrl(urlText) -> "threads"
            else -> ""
        }
    }
    
    fun clearContent() {
        url = TextFieldValue("")
        currentContentUrl = ""
        contentType = ""
    }
    
    /**
     * When the text is blank or unsupported, nothing is assigned, so the previously loaded content
     * stays on screen.
     */
    fun loadContent() {
        val supportedContentType = getSupportedUrlType(url.text)
        if (url.text.isNotBlank() && supportedContentType.isNotEmpty()) {
            currentContentUrl = url.text
            contentType = supportedContentType
        }
    }
    
    /**
     * Replaces the whole field with the clipboard text, without loading it.
     */
    fun pasteFromClipboard(clipboardText: String) {
        url = TextFieldValue(clipboardText)
    }
}
