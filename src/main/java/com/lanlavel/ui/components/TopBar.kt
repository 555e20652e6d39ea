/*
 * Renders the player's header row inside a fading wrapper and passes every tap straight to the
 * caller's callbacks. It keeps no state of its own. The stats and HD highlights come only from the
 * showStats and isHd parameters, so a toggle shows its new look only after the caller recomposes
 * with updated values.
 */
package com.lanlavel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavel.ui.theme.PlayerControlsBackground

/**
 * The player's top bar: back, the file name, and the info, stats, HD, calibration and edit
 * actions. Edit is left out when there is no edit handler. Shown with the other controls.
 */
@Composable
fun TopBar(
    showControls: Boolean,
    fileName: String,
    onBackClick: () -> Unit,
    onInfoClick: () -> Unit,
    onStatsToggle: () -> Unit,
    onCalibrationClick: () -> Unit,
    onEditClick: (() -> Unit)?,
    onHdToggle: () -> Unit,
    showStats: Boolean,
    isHd: Boolean,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the animated wrapper rather than the row, so the parent's
    // placement applies to the whole fading bar. After the fade-out the row leaves composition.
    AnimatedVisibility(visible = showControls, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Row(
            Modifier.background(PlayerControlsBackground).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
            }
            // weight(1f) gives the name all width left over by the buttons. A long name is cut to
            // one ellipsized line instead of pushing the actions off the right edge.
            Text(
                fileName,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onInfoClick) { Icon(Icons.Outlined.Info, "Info", tint = Color.White) }
            IconButton(onClick = onStatsToggle) {
                // The chart icon never changes, so the primary tint is the only sign that stats
                // are on.
                Icon(Icons.Outlined.BarChart, "Stats", tint = if (showStats) MaterialTheme.colorScheme.primary else Color.White)
            }
            // The label shows the current quality, not the one a tap switches to.
            TextButton(onClick = onHdToggle) {
                Text(if (isHd) "HD" else "SD", color = if (isHd) MaterialTheme.colorScheme.primary else Color.White)
            }
            IconButton(onClick = onCalibrationClick) { Icon(Icons.Outlined.Tune, "Calibration", tint = Color.White) }
            // A null handler removes the edit button entirely rather than showing it disabled.
            if (onEditClick != null) {
                IconButton(onClick = onEditClick) { Icon(Icons.Outlined.Edit, "Edit", tint = Color.White) }
            }
        }
    }
}
