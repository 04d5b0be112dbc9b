/*
 * Shows a centered placeholder screen when there is no content: a tappable rounded tile, a status
 * line, then a fixed hint. The status line reports an unsupported URL or no content, depending on
 * the two strings passed in.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun EmptyContentView(
    url: String,
    urlType: String,
    modifier: Modifier = Modifier,
    onShowSupportedLinks: () -> Unit = {}
) {
    // Needs both conditions: url "abc" with urlType "" gives "Unsupported URL", but a blank url
    // such as "  " always gives "No content yet". A whitespace-only urlType is not empty, so it
    // counts as supported.
    val isUnsupportedUrl = url.isNotBlank() && urlType.isEmpty()
    val statusText = if (isUnsupportedUrl) "Unsupported URL" else "No content yet"

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This is the only clickable element. Its content is empty, so it draws just the tinted
        // box, and tapping it runs onShowSupportedLinks, which does nothing by default.
        Surface(
            modifier = Modifier
                .size(160.dp)
                .clickable(onClick = onShowSupportedLinks),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 2.dp,
            content = {}
        )

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = statusText,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(6.dp))

        // The hint is the same in both states.
        Text(
            text = "Tap the cloud to view supported links",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
