/*
 * Shows a screen that lists the platforms whose links are supported, with a back button and title
 * row above a scrolling list of cards. LinksSupportScreen builds a fixed list of SupportedPlatform
 * entries and renders each one through PlatformCard. It also passes along whether the theme's
 * surface is pure black. That flag switches every card from a tinted, elevated container to a flat
 * black card with a faint outline. Only platform names are drawn here; the domain lists are
 * carried but never read.
 */
package com.nordatix.downloader.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordatix.downloader.ui.components.UiDefaults

/**
 * The detected AMOLED flag is computed once per composition and handed to every card, so all cards
 * always share the same style.
 */
@Composable
fun LinksSupportScreen(onBackClick: () -> Unit) {
    // A pure black surface means the AMOLED theme is active
    val isAmoledMode = MaterialTheme.colorScheme.surface == Color.Black
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp, shadowElevation = 0.dp) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onBackClick, content = LinksSupportScreenComposables.backIcon)
                Spacer(Modifier.width(8.dp)); Text("Supported Links", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            // The list is a plain literal, rebuilt on each recomposition, and its order is the
            // order the cards appear in. Adding a platform means adding one entry here.
            val supportedPlatforms = listOf(
                SupportedPlatform("Instagram", listOf("instagram.com", "www.instagram.com")),
                SupportedPlatform("TikTok", listOf("tiktok.com", "www.tiktok.com")),
                SupportedPlatform("Facebook", listOf("facebook.com", "m.facebook.com", "www.facebook.com")),
                SupportedPlatform("Twitter / X", listOf("x.com", "www.x.com", "twitter.com", "www.twitter.com")),
                SupportedPlatform("Pinterest", listOf("pinterest.com", "www.pinterest.com", "in.pinterest.com", "pin.it")),
                SupportedPlatform("Threads", listOf("threads.net", "www.threads.net", "threads.com", "www.threads.com"))
            )
            LazyColumn(contentPadding = UiDefaults.listPadding, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The list is walked by index count, so entry 0 (Instagram) becomes the first card
                // and entry 5 (Threads) the last.
                items(supportedPlatforms.size) { index -> PlatformCard(platform = supportedPlatforms[index], isAmoledMode = isAmoledMode) }
            }
        }
    }
}

@Composable
fun PlatformCard(platform: SupportedPlatform, isAmoledMode: Boolean = false) {
    // A flat 0 dp card is used on pure black, where a shadow would not show; other themes get 3
    // dp.
    val elevation = CardDefaults.cardElevation(defaultElevation = if (isAmoledMode) 0.dp else 3.dp)
    val imageCorner = UiDefaults.imageCorner
    val colors = CardDefaults.cardColors(
        containerColor = if (isAmoledMode) Color.Black else MaterialTheme.colorScheme.surfaceContainer
    )
    // The border exists only in AMOLED mode, so the black card's edge stays visible against the
    // black surface; otherwise it is null and elevation marks the edge.
    val border = if (isAmoledMode) BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)) else null
    
    Card(modifier = Modifier.fillMaxWidth(), shape = imageCorner, colors = colors, elevation = elevation, border = border) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp), contentAlignment = Alignment.CenterStart) {
            Text(text = platform.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = if (isAmoledMode) Color.White else MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * The domains field holds bare hostnames, including www, mobile and short-link variants such as
 * pin.it for Pinterest.
 */
data class SupportedPlatform(val name: String, val domains: List<String>)
