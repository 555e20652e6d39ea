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
private fun TrackControlStrip(
    label: String,
    isAudio: Boolean,
    controls: TrackControls,
    onMuteToggle: () -> Unit,
    onSoloToggle: () -> Unit,
    onLockToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = label,
            color = AppColors.Dark.textTertiary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mute
            IconButton(
                onClick = onMuteToggle,
                modifier = Modifier.size(18.dp),
            ) {
                // The 14 dp icon inside the 18 dp button leaves 2 dp on each side.
                muteIcon(isAudio, controls)
            }
            // Solo
            IconButton(
                onClick = onSoloToggle,
                modifier = Modifier.size(18.dp),
            ) {
                soloIcon(controls)
            }
            // Lock
            IconButton(
                onClick = onLockToggle,
                modifier = Modifier.size(18.dp),
            ) {
                lockIcon(controls)
            }
        }
    }
}

/** M — tinted red when muted. */
@Composable
private fun muteIcon(isAudio: Boolean, controls: TrackControls) {
    // Only mute depends on the track kind. An audio strip reads audioMuted and any other strip
    // reads midiMuted, so the other kind's mute flag never changes this icon.
    val isMuted = if (isAudio) controls.audioMuted else controls.midiMuted
    Icon(
        Icons.Default.VolumeOff,
        contentDescription = "Mute",
        tint = if (isMuted) AppColors.Red else AppColors.Dark.textTertiary,
        modifier = Modifier.size(14.dp),
    )
}

/** S — tinted gold when soloed. */
@Composable
private fun soloIcon(controls: TrackControls) {
    // Solo ignores isAudio. The icon lights when either the audio or the MIDI flag is set, so it
    // can show as soloed on a strip whose own kind is not soloed.
    val isSoloed = controls.audioSoloed || controls.midiSoloed
    Icon(
        Icons.Default.Hearing,
        contentDescription = "Solo",
        tint = if (isSoloed) AppColors.Gold else AppColors.Dark.textTertiary,
        modifier = Modifier.size(14.dp),
    )
}

/** L — tinted grey when locked. */
@Composable
private fun lockIcon(controls: TrackControls) {
    // Like solo, lock merges both kinds. Either flag swaps the glyph to the closed lock as well as
    // changing the tint, so the state still shows apart from colour.
    val isLocked = controls.audioLocked || controls.midiLocked
    Icon(
        if (isLocked) Icons.Default.Lock else Icons.Default.LockOpen,
        contentDescription = "Lock",
        tint = if (isLocked) AppColors.Dark.textSecondary else AppColors.Dark.textTertiary,
        modifier = Modifier.size(14.dp),
    )
}
