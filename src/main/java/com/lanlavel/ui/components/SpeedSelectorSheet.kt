package com.lanlavel.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavel.viewmodel.PlaybackSpeed

/**
 * A bottom sheet listing the playback speeds; choosing one applies it and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedSelectorSheet(
    currentSpeed: PlaybackSpeed,
    onSpeedSelected: (PlaybackSpeed) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Playback speed", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 24.dp))
        PlaybackSpeed.entries.forEach { speed ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    onSpeedSelected(speed)
                    onDismiss()
                }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = speed == currentSpeed, onClick = null, modifier = Modifier.padding(12.dp))
                Text(speed.label, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
