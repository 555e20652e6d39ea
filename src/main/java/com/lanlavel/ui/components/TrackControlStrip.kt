/*
 * Draws a narrow column for one timeline track: a small label above three 18 dp buttons for mute,
 * solo and lock. The button icons read the muted, solo and locked flags of the passed
 * TrackControls. The strip holds no state and each tap only calls the matching toggle, so an icon
 * changes only after the caller passes updated controls.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavel.ui.theme.AppColors

/**
 * Per-track control strip.
 * Stacked label + M / S / L buttons.
 */
@Composable
internal fun TrackControlStrip(
    label: String,
    isAudio: Boolean,
    controls: TrackControls,
    onMuteToggle: () -> Unit,
    onSoloToggle: () -> Unit,
    onLockToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 2 dp padding is appended after the caller's modifier, so it sits inside any size the
    // caller sets.
    Column(
        modifier = modifier.padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // No maxLines is set, so a long label wraps and pushes the button row down.
        Text(
            text = label,
            color = AppColors.Dark.textTertiary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        // Three 18 dp buttons with two 2 dp gaps need 58 dp across.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mute
            IconButton(
                onClick = onMuteToggle,
                modifier = Modifier.size(18.dp),
            ) {
                // The 12 dp icon inside the 18 dp button leaves 3 dp on each side.
                MuteTrackIcon(isAudio, controls)
            }
            // Solo
            IconButton(
                onClick = onSoloToggle,
                modifier = Modifier.size(18.dp),
            ) {
                // Only the mute icon depends on isAudio, switching between speaker and eye. The
                // solo and lock icons look the same for every track kind.
                SoloTrackIcon(controls)
            }
            // Lock
            IconButton(
                onClick = onLockToggle,
                modifier = Modifier.size(18.dp),
            ) {
                LockTrackIcon(controls)
            }
        }
    }
}
