package com.lanlavel.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavel.edit.BlackWhiteLevelPreset

/**
 * A bottom sheet of the black/white-level calibration presets (label and description each);
 * choosing one applies it and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlackWhiteLevelPresetSheet(
    currentPreset: BlackWhiteLevelPreset,
    onPresetSelected: (BlackWhiteLevelPreset) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(
                "Black / white level",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            BlackWhiteLevelPreset.entries.forEach { preset ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        onPresetSelected(preset)
                        onDismiss()
                    }.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = preset == currentPreset, onClick = null, modifier = Modifier.padding(12.dp))
                    Column {
                        Text(preset.label, style = MaterialTheme.typography.bodyLarge)
                        Text(preset.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
