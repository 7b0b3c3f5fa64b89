/*
 * Shows a bar that switches between a full-width row of back, menu and collapse buttons and a
 * small circular expand button. A single remembered flag, isExpanded, picks the shape, width,
 * height and content of one Surface, and changing it recomposes the whole bar. Only the back and
 * menu taps reach the caller through its lambdas. Expanding and collapsing stay inside this
 * composable, so the caller can neither read nor set that state.
 */
package com.belvalix.oxide.ui.component

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun ExpandableNavbar(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onMenu: () -> Unit
) {
    // Starts as true, so the first frame shows the full bar. remember keeps the flag across
    // recompositions but not across activity recreation, so it resets to expanded then.
    var isExpanded by remember { mutableStateOf(true) }

    // Material 3 Color Tokens
    val containerColor = MaterialTheme.colorScheme.surface
    val contentColor = MaterialTheme.colorScheme.onSurface

    // Shape: Rounded top corners when expanded, completely circular when collapsed
    val shape = if (isExpanded) {
        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    } else {
        CircleShape
    }

    // Layout Constraints: Full width when expanded, padded when collapsed
    val modifierWithPadding = if (isExpanded) {
        // The caller's modifier comes first in both branches. Collapsing drops fillMaxWidth, so
        // the Surface width falls back to the Box's square.
        modifier.fillMaxWidth()
    } else {
        // This padding comes before height in the chain, so it sits outside the 56dp surface as a
        // margin around the circle: 16 + 56 + 16 = 88dp of total height.
        modifier.padding(16.dp)
    }

    // Expanded, the bar is screen-width by 64dp. Collapsed, it is 56dp tall, and aspectRatio(1f)
    // on the inner Box makes it 56 by 56dp, which CircleShape turns into a circle.
    Surface(
        modifier = modifierWithPadding
            // animateContentSize allows the height and width to smoothly transition
            // between the two layout states without a jarring pop-in.
            .animateContentSize(
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            )
            .height(if (isExpanded) 64.dp else 56.dp),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        tonalElevation = 8.dp,
        shadowElevation = 8.dp
    ) {
        // The content swaps at once when the flag flips, while animateContentSize springs the
        // outer size, so the new content lays out inside a size that is still changing.
        if (isExpanded) {
            // EXPANDED STATE
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: Back & Menu
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onBack is handed over unchanged, so the caller's lambda runs on every tap
                    // with no state change here.
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                    // Puts an 8dp gap between the back and menu buttons. SpaceBetween on the outer
                    // row pushes the collapse button to the far edge.
                    Spacer(modifier = Modifier.width(8.dp))
                    IconButton(onClick = onMenu) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = "Menu"
                        )
                    }
                }

                // Right side: Collapse
                IconButton(onClick = { isExpanded = false }) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Collapse"
                    )
                }
            }
        } else {
            // COLLAPSED STATE
            // Single circular icon button expansion arrow
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f) // Enforces a perfect circle
                    .clickable { isExpanded = true }
                    .pointerInput(Unit) {
                        // The lambda gets the change of each pointer event, not the total drag.
                        // Deltas of 4, 6 and 8 px add up to 18 but never pass 10, so the bar stays
                        // collapsed. Leftward drags give negative values and are ignored.
                        detectHorizontalDragGestures { _, dragAmount ->
                            // If swiped to the right with a sensitivity threshold
                            if (dragAmount > 10f) {
                                isExpanded = true
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The 20dp icon is centred in the 56dp square by the Box's contentAlignment.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                    contentDescription = "Expand",
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
