/*
 * Classifies shared links by platform using lowercase substring checks, and pulls post or video
 * ids out of them with regexes. isSupportedUrl is the gate: it requires an http or https prefix,
 * then any one platform match. The extractors run on the raw string and return null when their
 * pattern is absent.
 */
package com.nordatix.downloader.utils

object UrlValidator {
    fun isInstagramUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("instagram.com") && (
            cleanUrl.contains("/p/") ||
            cleanUrl.contains("/reel/") ||
            cleanUrl.contains("/share/")
        )
    }

    fun isTikTokUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("tiktok.com") || 
               cleanUrl.contains("vm.tiktok.com") || 
               cleanUrl.contains("vt.tiktok.com")
    }

    fun isFacebookUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("facebook.com") && (
            cleanUrl.contains("/share/") ||
            cleanUrl.contains("/watch/") ||
            cleanUrl.contains("/video/") ||
            cleanUrl.contains("/photo/") ||
            cleanUrl.contains("/posts/")
        )
    }

    fun isXUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("x.com") || cleanUrl.contains("twitter.com")
    }

    fun isPinterestUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("pinterest.com") || cleanUrl.contains("pin.it")
    }

    fun isThreadsUrl(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("threads.net") || cleanUrl.contains("threads.com")
    }

    fun isSupportedUrl(url: String): Boolean {
        return isValidUrl(url) && (
            isInstagramUrl(url) ||
            isTikTokUrl(url) ||
            isFacebookUrl(url) ||
            isXUrl(url) ||
            isPinterestUrl(url) ||
            isThreadsUrl(url)
        )
    }

    fun isValidUrl(url: String): Boolean {
        return try {
            val cleanUrl = url.trim()
            cleanUrl.startsWith("http://") ||
            cleanUrl.startsWith("https://")
        } catch (e: Exception) {
            false
        }
    }

    fun extractInstagramId(url: String): String? {
        val regex = Regex("instagram\\.com/(?:p|reel|share/reel)/([A-Za-z0-9_-]+)")
        return regex.find(url)?.groupValues?.get(1)
    }

    fun extractTikTokId(url: String): String? {
        val regex = Regex("tiktok\\.com/.*?/video/([0-9]+)")
        return regex.find(url)?.groupValues?.get(1)
    }

    fun extractFacebookId(url: String): String? {
        // Matches share/p/, share/v/, watch/?v=, video/ and photo/. A /posts/ link passes
        // isFacebookUrl but returns null here.
        val regex = Regex("facebook\\.com/(?:share/[pv]/|watch/\\?v=|video/|photo/)([A-Za-z0-9_-]+)")
        return regex.find(url)?.groupValues?.get(1)
    }
}
