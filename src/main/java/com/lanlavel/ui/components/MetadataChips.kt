/*
 * Shows five short metadata badges in a row that fades in and out together with the player
 * controls.
 */
package com.lanlavel.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavel.decoder.VideoMetadata
import com.lanlavel.ui.theme.MetadataBadgeBackground
import com.lanlavel.ui.theme.MetadataBadgeText

/**
 * Badges with the clip's size, frame rate, frame count, ISO and shutter, shown with the controls.
 */
@Composable
fun MetadataChips(metadata: VideoMetadata, showControls: Boolean, modifier: Modifier = Modifier) {
    // When showControls turns false the badges fade out and then leave the layout, so they take no
    // space while hidden.
    AnimatedVisibility(visible = showControls, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The badges come in a fixed order: size, rate, count, ISO, exposure. The rate rounds
            // to two places, so 23.976 shows as 23.98 fps. String.format uses the device's default
            // locale, so the decimal mark can be a comma.
            listOf(
                "${metadata.width}×${metadata.height}",
                "%.2f fps".format(metadata.fps),
                "${metadata.frameCount} frames",
                "ISO ${metadata.iso}",
                metadata.formattedExposure
            ).forEach { chip ->
                Text(
                    chip,
                    color = MetadataBadgeText,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .background(MetadataBadgeBackground, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
