/*
 * Draws the floating URL bar: a pill-shaped Surface wrapping a borderless TextField whose value
 * and changes belong to the caller through url and updateUrl. The detected platform shows as
 * supporting text, and both the search icon and the keyboard's Go key call the same onLoad.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * The URL bar: the text field over the main view model's url, the detected platform beneath it,
 * and a load action (the button or the keyboard's Go).
 */
@Composable
fun FloatingTopBar(
    url: TextFieldValue,
    updateUrl: (TextFieldValue) -> Unit,
    detectedPlatform: String,
    onLoad: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 28 dp corners and shadow make the pill; the field's transparent container and indicator
    // colors below leave all background to this Surface, and no underline shows.
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 4.dp
    ) {
        // Supporting text appears only for a non-empty platform; a null slot removes the line. The
        // value gets its first letter uppercased, e.g. "abc" gives "Abc", except "tiktok", spelled
        // "TikTok" since the rule alone would give "Tiktok".
        TextField(
            value = url,
            onValueChange = updateUrl,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Paste a link") },
            supportingText = if (detectedPlatform.isNotEmpty()) {
                { Text(if (detectedPlatform == "tiktok") "TikTok" else detectedPlatform.replaceFirstChar { it.uppercase() }) }
            } else null,
            trailingIcon = {
                IconButton(onClick = onLoad) {
                    Icon(Icons.Filled.Search, contentDescription = "Load")
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { onLoad() }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
