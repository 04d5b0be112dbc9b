/*
 * Renders a rounded download button that shows an icon, a small gap and a text label in one row.
 * Clicks go straight to the caller's onClick.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DownloadButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Download",
) {
    // The height is appended after the caller's modifier, so UiDefaults.downloadButtonHeight sets
    // the height unless the caller already constrained it.
    Button(
        onClick = onClick,
        modifier = modifier.height(UiDefaults.downloadButtonHeight),
        shape = RoundedCornerShape(26.dp),
    ) {
        // The null description marks the icon as decorative, since the label text beside it
        // already names the action.
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // Keeps an 8 dp gap between icon and label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = label, style = MaterialTheme.typography.labelLarge)
    }
}
