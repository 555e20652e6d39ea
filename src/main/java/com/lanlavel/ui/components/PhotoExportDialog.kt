/*
 * Collects the photo export settings in a dialog and passes them to onExport as one
 * PhotoExportConfig, together with the given file name. The three choices are local state. Each
 * time the dialog enters composition they start at JPEG, quality 95 and metadata on. The confirm
 * button calls only onExport, so closing the dialog after an export is left to the caller.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.lanlavel.export.PhotoExportConfig
import com.lanlavel.export.PhotoFormat

/** Asks for the format (JPEG, PNG or TIFF), the JPEG quality and whether to embed metadata. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoExportDialog(
    filename: String,
    onExport: (PhotoExportConfig) -> Unit,
    onDismiss: () -> Unit
) {
    var format by remember { mutableStateOf(PhotoFormat.JPEG) }
    var quality by remember { mutableIntStateOf(95) }
    var embedMetadata by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export photo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(filename)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per PhotoFormat entry, in declaration order, and the chip
                    // equal to the current format shows as selected.
                    PhotoFormat.entries.forEach { option ->
                        FilterChip(selected = option == format, onClick = { format = option }, label = { Text(option.displayName) })
                    }
                }
                // The quality slider is hidden for the other formats, but the last quality value
                // still goes into the config.
                if (format == PhotoFormat.JPEG) {
                    Text("Quality $quality")
                    // The slider is continuous and toInt truncates, so 87.9 stores 87; the range
                    // keeps the quality between 50 and 100.
                    Slider(quality.toFloat(), { quality = it.toInt() }, valueRange = 50f..100f)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(embedMetadata, { embedMetadata = it })
                    Text("Embed metadata")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onExport(PhotoExportConfig(format = format, quality = quality, embedMetadata = embedMetadata, sourceFileName = filename))
            }) { Text("Export") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
