/*
 * Fills the info sheet with a title and then one label/value row per metadata field, with a
 * divider under each row.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavel.decoder.VideoMetadata

/**
 * The clip's metadata as label/value rows, the content of the player's info sheet.
 */
@Composable
fun MetadataInfo(metadata: VideoMetadata) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
        Text("Clip info", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
        // An empty camera model reads Unknown. The rate keeps three decimals, so 23.976 shows in
        // full. Black levels are joined with slashes, so four values of 64 read 64 / 64 / 64 / 64.
        // The audio row reads None when hasAudio is false.
        listOf(
            "Camera" to metadata.cameraModel.ifEmpty { "Unknown" },
            "Resolution" to "${metadata.width} × ${metadata.height}",
            "Frame rate" to "%.3f fps".format(metadata.fps),
            "Frames" to metadata.frameCount.toString(),
            "Duration" to metadata.formattedDuration,
            "ISO" to metadata.iso.toString(),
            "Exposure" to metadata.formattedExposure,
            "Sensor" to metadata.sensorArrangement.uppercase(),
            "Black level" to metadata.blackLevel.joinToString(" / "),
            "White level" to metadata.whiteLevel.toString(),
            "Audio" to if (metadata.hasAudio) "${metadata.audioSampleRate} Hz, ${metadata.audioChannels} ch" else "None"
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                // The weighted label takes the remaining width, which pushes each value to the
                // right edge of its row.
                Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
            // A divider is drawn after every row, the last one included.
            HorizontalDivider()
        }
    }
}
