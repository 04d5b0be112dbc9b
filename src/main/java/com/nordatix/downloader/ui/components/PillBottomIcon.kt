/*
 * Draws one circular navigation icon that animates between selected and unselected looks and
 * reports taps and long presses with its own index. Selection comes from comparing index with
 * selectedIndex. Color, size and scale each animate toward targets picked from that flag, while
 * press state from a shared interaction source drives a separate spring. The outer box carries the
 * touch area and click handling; only the inner circle grows, shrinks and scales.
 */
package com.nordatix.downloader.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun PillBottomIcon(
    icon: ImageVector,
    contentDesc: String,
    index: Int,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onLongPress: ((Int) -> Unit)? = null,
) {
    // Selection is not stored here. The caller owns selectedIndex, and an item is selected only
    // when the two match, for example index 2 with selectedIndex 2.
    val isSel = index == selectedIndex

    val easing = FastOutSlowInEasing
    val targetContainer = if (isSel) MaterialTheme.colorScheme.primary else Color.Transparent
    // All tweens here share 420 ms and the same easing, so color, size and selection scale move
    // together.
    val container by animateColorAsState(targetContainer, animationSpec = tween(durationMillis = 420, easing = easing))
    val targetIcon = if (isSel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val tint by animateColorAsState(targetIcon, animationSpec = tween(durationMillis = 420, easing = easing))
    val iconDim by animateDpAsState(if (isSel) 28.dp else 24.dp, animationSpec = tween(durationMillis = 420, easing = easing))
    val surfaceDim by animateDpAsState(if (isSel) 44.dp else 40.dp, animationSpec = tween(durationMillis = 420, easing = easing))

    // Remembered so the same source survives recomposition; combinedClickable emits press events
    // into it and collectIsPressedAsState reads them back.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio of 1 settles without overshoot.
    val pressScale by animateFloatAsState(targetValue = if (pressed) 0.96f else 1f, animationSpec = spring(dampingRatio = 1f, stiffness = 120f))
    val selScale by animateFloatAsState(targetValue = if (isSel) 1.02f else 1f, animationSpec = tween(durationMillis = 420, easing = easing))
    // The two scales multiply. Pressed while selected gives 0.96 × 1.02 = 0.9792.
    val finalScale = pressScale * selScale

    // When onLongPress is null, this lambda still exists but does nothing. The keys rebuild it
    // only when the callback or index changes.
    val onLongClick = remember(onLongPress, index) { { onLongPress?.invoke(index) ?: Unit } }
    val onClick = remember(onSelected, index) { { onSelected(index) } }

    // With indication null there is no ripple, so the press shrink is the only touch feedback.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 76.dp, minHeight = 76.dp)
            .semantics { this.contentDescription = contentDesc }
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.Center
    ) {
        // The scale modifier changes drawing only, not layout, so a pressed icon does not shift
        // its neighbours.
        Surface(
            modifier = Modifier.size(surfaceDim).scale(finalScale),
            shape = CircleShape,
            color = container,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The icon keeps an 8 dp margin on each side in both states: 28 in 44 when
                // selected, 24 in 40 when not.
                Icon(icon, contentDescription = contentDesc, modifier = Modifier.size(iconDim), tint = tint)
            }
        }
    }
}
