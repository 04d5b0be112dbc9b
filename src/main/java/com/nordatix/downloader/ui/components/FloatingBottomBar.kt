/*
 * Draws a floating bottom bar: a rounded pill holding three tab icons, a square action button
 * beside it, and a popup menu that opens above the button. The caller owns the selected tab and
 * receives tab selections and actions through callbacks. Only the menu's visibility, the action
 * button's mode and the current drag's progress are kept here as remembered state. The download
 * tab turns a repeat tap into a download request and can report long presses, and it plays
 * PillBottomIcon's press animation when it does. The action button switches between a settings
 * mode and a paste mode on horizontal swipes, toggles the menu on taps or vertical swipes, and
 * cross-fades its two icons with animated offsets and alphas.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FloatingBottomBar(
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onNavigateToSettings: () -> Unit = {},
    isDarkMode: Boolean = false,
    onToggleDarkMode: (() -> Unit)? = null,
    onDownloadLongPress: (() -> Unit)? = null,
    onDownloadClick: (() -> Unit)? = null,
    onPasteFromClipboard: (() -> Unit)? = null, // Callback for clipboard paste
    onClearUrl: (() -> Unit)? = null // Callback to clear URL
) {
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // The bar gets the screen width minus the 16dp padding on each side, but never less than
    // 250dp. For example, a 360dp screen gives 328dp, while a 260dp screen gives 228dp, which is
    // raised to 250dp.
    val barWidth = (screenWidth.dp - 32.dp).coerceAtLeast(250.dp)
    // The pill's height, the square action button's size and the popup's vertical offset all use
    // this value, so changing it moves all three together.
    val barHeight = 56.dp

    // Check if we're in AMOLED mode by detecting if surface color is black
    val isAmoledMode = MaterialTheme.colorScheme.surface == Color.Black
    
    // State for settings menu visibility and button state
    var showSettingsMenu by remember { mutableStateOf(false) }
    // Mode of the action button. Drags switch it, and the tap and long-press handlers read it to
    // choose between the settings and clipboard actions. The when expressions below handle only
    // SETTINGS and CLIPBOARD.
    var buttonState by remember { mutableStateOf(ButtonState.SETTINGS) }
    // Horizontal travel of the current drag in pixels, summed in onDrag. It drives the visual
    // nudge and, at drag end, the 30-pixel mode-switch threshold, and then goes back to 0.
    var dragOffset by remember { mutableStateOf(0f) }
    // True only between onDragStart and onDragEnd; while it is false, the nudge animates back to
    // zero.
    var isDragging by remember { mutableStateOf(false) }

    // Width is applied after the paddings, so the Box spans barWidth plus 32dp horizontally. The
    // popup is aligned to this Box's top end rather than to the button itself.
    Box(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
            .width(barWidth)
    ) {
        // The tab pill and the action button sit side by side with a 12dp gap, and the pill takes
        // whatever width the fixed 56dp button leaves.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Container for 3 middle buttons
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(barHeight),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
                tonalElevation = 0.dp, shadowElevation = 0.dp,
                border = if (isAmoledMode) BorderStroke(1.dp, Color.White.copy(alpha = 0.3f)) else null
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The download tab wraps onSelected. A tap while index 0 is already selected
                    // goes to onDownloadClick, and a tap from any other tab selects it. If
                    // onDownloadClick is null, a repeat tap just reports index 0 again. The
                    // remember keys rebuild the wrapper whenever the selection or either callback
                    // changes, so the comparison always uses the current selectedIndex.
                    PillBottomIcon(Icons.Filled.Download, "download", 0, selectedIndex,
                        onSelected = remember(selectedIndex, onDownloadClick, onSelected) {
                            { index: Int ->
                                // Tapping the already selected download tab triggers the download
                                if (index == selectedIndex && onDownloadClick != null) {
                                    onDownloadClick()
                                } else {
                                    onSelected(index)
                                }
                            }
                        },
                        onLongPress = remember(onDownloadLongPress) {
                            { _: Int ->
                                if (onDownloadLongPress != null) onDownloadLongPress()
                            }
                        }
                    )
                    // The other tabs pass no long-press handler, so PillBottomIcon installs no
                    // gesture detector for them and relies on the Surface click alone.
                    PillBottomIcon(Icons.Filled.FlashOn, "quick", 1, selectedIndex, onSelected)
                    PillBottomIcon(Icons.Filled.Autorenew, "history", 2, selectedIndex, onSelected)
                }
            }

                    // Standalone Settings Button with morphing animation
                    var spinCount by remember { mutableStateOf(0) }
                    // Each settings-mode tap raises spinCount, so the target grows by a full turn
                    // and the gear spins once over 600 ms. For example, after two taps the target
                    // is 720 degrees. The target only ever grows, so the gear always turns the
                    // same way.
                    val rotation by animateFloatAsState(
                        targetValue = spinCount * 360f,
                        animationSpec = tween(600, easing = FastOutSlowInEasing),
                        label = "settingsRotation"
                    )
                    
                    // Animated values for icon positioning and opacity
                    val settingsOffset by animateFloatAsState(
                        targetValue = when (buttonState) {
                            ButtonState.SETTINGS -> 0f
                            ButtonState.CLIPBOARD -> -40f // Slide to left position
                        },
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        label = "settingsIconOffset"
                    )
                    
                    // This mirrors settingsOffset, and both icons move leftward by 40 pixels on
                    // the way to clipboard mode. In settings mode the paste icon waits 40 pixels
                    // to the right; in clipboard mode the gear sits 40 pixels to the left.
                    val pasteOffset by animateFloatAsState(
                        targetValue = when (buttonState) {
                            ButtonState.SETTINGS -> 40f // Position off-screen to the right
                            ButtonState.CLIPBOARD -> 0f // Slide to center
                        },
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        label = "clipboardIconOffset"
                    )
                    
                    // The alphas run for 300 ms while the offsets run for 400 ms, so each icon
                    // finishes fading before it stops sliding.
                    val settingsAlpha by animateFloatAsState(
                        targetValue = when (buttonState) {
                            ButtonState.SETTINGS -> 1f
                            ButtonState.CLIPBOARD -> 0f // Complete fade
                        },
                        animationSpec = tween(300, easing = FastOutSlowInEasing),
                        label = "settingsIconAlpha"
                    )
                    
                    val pasteAlpha by animateFloatAsState(
                        targetValue = when (buttonState) {
                            ButtonState.SETTINGS -> 0f // Start from transparent
                            ButtonState.CLIPBOARD -> 1f // Fade in to full opacity
                        },
                        animationSpec = tween(300, easing = FastOutSlowInEasing),
                        label = "clipboardIconAlpha"
                    )
                    
                    // Animated color for button
                    val buttonColor by animateColorAsState(
                        targetValue = MaterialTheme.colorScheme.primaryContainer,
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        label = "buttonColor"
                    )
                    
                    // Animated icon color
                    val iconColor by animateColorAsState(
                        targetValue = MaterialTheme.colorScheme.onPrimaryContainer,
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        label = "iconColor"
                    )
                    
                    // Animated drag offset for visual feedback
                    val dragOffsetAnimated by animateFloatAsState(
                        targetValue = if (isDragging) dragOffset * 0.2f else 0f, // 20% of drag distance
                        animationSpec = tween(100), // Quick feedback response
                        label = "dragFeedbackOffset"
                    )
                    
                    // This is the square action button. It carries two pointerInput detectors, one
                    // for drags and one for taps. Every gesture below only writes remembered
                    // state, so its effects show up through recomposition.
                    Surface(
                        modifier = Modifier
                            .size(barHeight)
                            .clip(RoundedCornerShape(16.dp))
                            .pointerInput(Unit) {
                                // The key is Unit, so this detector is started once and never
                                // restarted. It sees current values only because it reads and
                                // writes the remembered state holders.
                                // The vertical travel of the current drag, summed over its events.
                                var dragOffsetY = 0f
                                // Vertical and horizontal travel are judged separately. Vertical
                                // travel is checked on every event and can open or close the menu
                                // mid-drag, while horizontal travel is judged once, at drag end.
                                // Example: a drag that ends 150 pixels right and 20 pixels up
                                // leaves the menu alone and, in settings mode, switches to
                                // clipboard mode.
                                detectDragGestures(
                                    onDragStart = { 
                                        isDragging = true
                                        dragOffset = 0f
                                        dragOffsetY = 0f
                                    },
                                    onDrag = { _, dragAmount ->
                                        // Update drag offset for visual feedback
                                        dragOffset += dragAmount.x
                                        dragOffsetY += dragAmount.y
                                        
                                        // Swipe up gesture opens the settings menu
                                        if (dragOffsetY < -100f && !showSettingsMenu) {
                                            // The menu opens as soon as the summed upward travel
                                            // passes 100 pixels. The showSettingsMenu check keeps
                                            // later events of the same drag from writing the state
                                            // again.
                                            showSettingsMenu = true
                                        }
                                        // Swipe down gesture to close settings menu
                                        else if (dragOffsetY > 100f && showSettingsMenu) {
                                            // The sum is net, so a drag that first went 120 pixels
                                            // up needs another 220 pixels down before this branch
                                            // closes the menu.
                                            showSettingsMenu = false
                                        }
                                    },
                                    onDragEnd = { 
                                        isDragging = false
                                        // Toggle button state based on drag direction
                                        if (dragOffset > 30f && buttonState == ButtonState.SETTINGS) {
                                            // Leaving settings mode also hides the menu; a later
                                            // vertical swipe can still open it in either mode.
                                            showSettingsMenu = false
                                            buttonState = ButtonState.CLIPBOARD
                                        } else if (dragOffset < -30f && buttonState == ButtonState.CLIPBOARD) {
                                            // Only a leftward drag of more than 30 pixels returns
                                            // to settings mode. A drag in the wrong direction for
                                            // the current mode, or of 30 pixels or less, changes
                                            // nothing.
                                            buttonState = ButtonState.SETTINGS
                                        }
                                        dragOffset = 0f
                                    }
                                )
                            }
                            .pointerInput(buttonState) {
                                // This detector is keyed on buttonState, so it is restarted each
                                // time the mode changes.
                                detectTapGestures(
                                    onTap = {
                                        if (buttonState == ButtonState.SETTINGS) {
                                            // In settings mode each tap both spins the gear and
                                            // flips the menu, so a second tap closes what the
                                            // first one opened.
                                            spinCount++
                                            showSettingsMenu = !showSettingsMenu
                                        } else {
                                            // In clipboard mode a tap only reports the paste
                                            // request; if no callback was given, nothing happens.
                                            onPasteFromClipboard?.invoke()
                                        }
                                    },
                                    onLongPress = {
                                        if (buttonState == ButtonState.SETTINGS) {
                                            // The menu is hidden first, the same as the popup's
                                            // Settings item does before navigating.
                                            showSettingsMenu = false
                                            onNavigateToSettings()
                                        } else {
                                            // In clipboard mode a long press asks the caller to
                                            // clear the URL instead, and does nothing if that
                                            // callback is null.
                                            onClearUrl?.invoke()
                                        }
                                    }
                                )
                            },
                        shape = RoundedCornerShape(16.dp),
                        color = buttonColor,
                        tonalElevation = 2.dp, shadowElevation = 8.dp,
                        border = if (isAmoledMode) {
                            // The button gets a white outline at 0.4 alpha, against 0.3 on the
                            // pill and the popup. This applies only when the theme's surface is
                            // exactly Color.Black.
                            BorderStroke(1.dp, Color.White.copy(alpha = 0.4f))
                        } else null
                    ) {
                        // Both icons are stacked at the center and always composed. Which one
                        // shows is decided only by their animated offsets and alphas.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Settings icon
                            Icon(
                                Icons.Filled.Settings,
                                contentDescription = "Settings - Swipe right to switch to clipboard",
                                modifier = Modifier
                                    .rotate(rotation)
                                    .graphicsLayer {
                                        // The drag nudge is added to both icons, so the visible
                                        // one follows the finger by a fifth of the drag; for
                                        // example, it moves 10 pixels for a 50-pixel drag.
                                        translationX = settingsOffset + dragOffsetAnimated
                                        alpha = settingsAlpha
                                    },
                                tint = iconColor
                            )
                            
                            // Clipboard icon
                            Icon(
                                Icons.Filled.ContentPaste,
                                contentDescription = "Paste from clipboard - Swipe left to switch to settings",
                                modifier = Modifier
                                    .graphicsLayer {
                                        translationX = pasteOffset + dragOffsetAnimated
                                        alpha = pasteAlpha
                                    },
                                tint = iconColor
                            )
                        }
                    }
        }

        // Settings popup menu, placed above the bar
        AnimatedVisibility(
            visible = showSettingsMenu,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(
                    x = 0.dp,
                    y = -(barHeight + 12.dp)
                ),
            enter = fadeIn(animationSpec = tween(150)) +
                scaleIn(
                    animationSpec = tween(280, easing = FastOutSlowInEasing),
                    initialScale = 0.6f,
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(1f, 1f)
                ) +
                expandVertically(animationSpec = tween(300, easing = FastOutSlowInEasing), expandFrom = Alignment.Top),
            exit = fadeOut(animationSpec = tween(120)) +
                scaleOut(
                    animationSpec = tween(220, easing = FastOutSlowInEasing),
                    targetScale = 0.6f,
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(1f, 1f)
                ) +
                shrinkVertically(animationSpec = tween(220, easing = FastOutSlowInEasing), shrinkTowards = Alignment.Top)
        ) {
            // This is the popup body. The AnimatedVisibility around it shifts it up by barHeight
            // plus 12dp (68dp) from the Box's top-end corner. It scales in and out around its own
            // bottom-right corner, between 0.6 and full size; entering takes up to 300 ms and
            // exiting up to 220 ms.
            Surface(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = if (isAmoledMode) {
                    // The popup uses the same 0.3-alpha white outline as the pill, shown only when
                    // the surface is exactly black.
                    BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                } else null
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    // The icon and label name the mode the toggle switches to, not the current
                    // one: in dark mode the item offers Light mode. The menu stays open after this
                    // item, and nothing happens if onToggleDarkMode is null.
                    SettingsMenuItem(
                        icon = if (isDarkMode) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                        label = if (isDarkMode) "Light mode" else "Dark mode",
                        onClick = { 
                            onToggleDarkMode?.invoke()
                        }
                    )
                    // Unlike the toggle, this item closes the menu before navigating.
                    SettingsMenuItem(
                        icon = Icons.Filled.Settings,
                        label = "Settings",
                        onClick = {
                            showSettingsMenu = false
                            onNavigateToSettings()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one round tab icon whose background and tint animate with selection over 200 ms. Index 0
 * is treated as the download tab. A tap on it while it is selected, and any long press on it, runs
 * a short press animation: it shrinks to 0.7, turns 25 degrees and fades to 0.6 alpha, then
 * springs back.
 */
@Composable
private fun PillBottomIcon(
    icon: ImageVector,
    contentDesc: String,
    index: Int,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onLongPress: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val isSelected = selectedIndex == index
    // The download behaviour is tied to index 0, which matches the order FloatingBottomBar passes
    // the tabs in.
    val isDownloadButton = index == 0

    // Press animation state, used by the download button
    var isPressed by remember { mutableStateOf(false) }

    // Smooth animations for all buttons
    val iconTint by animateColorAsState(
        targetValue = if (isSelected)
            MaterialTheme.colorScheme.onSecondaryContainer
        else
            MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(200),
        label = "iconColor"
    )

    // Unselected tabs get a transparent container, so only the selected tab shows a filled circle.
    val containerColor by animateColorAsState(
        targetValue = if (isSelected)
            MaterialTheme.colorScheme.secondaryContainer
        else
            Color.Transparent,
        animationSpec = tween(200),
        label = "backgroundColor"
    )

    // Button scale animation
    val buttonScale by animateFloatAsState(
        targetValue = if (isDownloadButton && isPressed) 0.7f else 1f,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "downloadButtonScale"
    )
    
    // Rotation and alpha apply only to the icon, while the scale applies to the whole 40dp Surface
    // below.
    val buttonRotation by animateFloatAsState(
        targetValue = if (isDownloadButton && isPressed) 25f else 0f,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "downloadButtonRotation"
    )
    
    val buttonAlpha by animateFloatAsState(
        targetValue = if (isDownloadButton && isPressed) 0.6f else 1f,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "downloadButtonPulse"
    )

    // This scope is tied to this composable and clears isPressed after the delay. Leaving
    // composition cancels any pending reset.
    val scope = rememberCoroutineScope()

    // Surface's own onClick handles taps, so every tap reports its index to onSelected. The
    // wrapper in FloatingBottomBar then decides whether that tap selects the tab or requests a
    // download.
    Surface(
        onClick = {
            if (isDownloadButton && isSelected) {
                // Only trigger animation if already selected (second consecutive tap)
                println("Download button animation triggered! isPressed: $isPressed")
                // The press state is set before onSelected runs, so the animation starts on the
                // same tap that reports the selection.
                isPressed = true
                scope.launch {
                    // Held for the 200 ms press animation, so it shows before springing back.
                    delay(200)
                    isPressed = false
                }
            }
            // Always call onSelected
            onSelected(index)
        },
        modifier = modifier
            .size(40.dp)
            .scale(buttonScale)
            .pointerInput(index) {
                // The detector is installed only when a long-press handler is passed, so the other
                // tabs keep just the Surface click. Because it is keyed on index, it restarts only
                // if the index changes.
                if (onLongPress != null) {
                    detectTapGestures(
                        onLongPress = {
                            if (isDownloadButton) {
                                // A long press plays the same 200 ms press animation on the
                                // download tab before onLongPress is reported.
                                isPressed = true
                                scope.launch {
                                    delay(200)
                                    isPressed = false
                                }
                            }
                            onLongPress(index)
                        }
                    )
                }
            },
        shape = CircleShape,
        color = containerColor
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The press alpha replaces the tint's own alpha, so only the icon fades, not the
            // circle behind it.
            Icon(
                imageVector = icon,
                contentDescription = contentDesc,
                modifier = Modifier
                    .size(20.dp)
                    .rotate(buttonRotation),
                tint = iconTint.copy(alpha = buttonAlpha)
            )
        }
    }
}

/**
 * One row of the settings popup: a full-width, transparent, clickable Surface holding an icon and
 * a text label. The icon has no content description because the label beside it already names the
 * action.
 */
@Composable
internal fun SettingsMenuItem(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Each row is inset 4dp from the popup's sides, with 2dp above and below, so neighbouring rows
    // sit 4dp apart.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = Color.Transparent
    ) {
        // The inner 12dp by 8dp padding gives the row its height around the 20dp icon and the
        // text.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
