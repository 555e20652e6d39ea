/*
 * Renders a media side panel for a folder of videos. The header offers folder and repository
 * buttons, and the body shows a loading spinner, a folder prompt, an empty-folder message or a
 * lazy list of cards. The panel holds no list state of its own: the caller supplies the items, the
 * loading flag and the set of added URIs, and handles every callback. Each card reads its
 * thumbnail path from ThumbnailCache, fetches one if it is missing, and marks videos that are
 * already added. A double-tap calls onAddToTimeline, and a long-press drag reports one
 * root-coordinate start, then raw deltas, then an end.
 */
package com.lanlavel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanlavel.ThumbnailCache
import com.lanlavel.data.GalleryVideo
import com.lanlavel.ui.theme.AppColors
import java.io.File

/**
 * Media repository panel with a folder picker.
 * Shows embedded LazyColumn with draggable items.
 * Double-tap to add to timeline, long-press to drag.
 */
@Composable
fun MediaRepositoryPanel(
    mediaItems: List<GalleryVideo>,
    isLoading: Boolean,
    folderName: String?,
    repositoryCount: Int = 0,
    addedUris: Set<String>,
    onPickFolder: () -> Unit,
    onSelectRepository: (() -> Unit)? = null,
    onAddToTimeline: (GalleryVideo) -> Unit,
    onDragStart: (GalleryVideo, Offset) -> Unit,
    onDragUpdate: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(AppColors.Dark.surface)
            .padding(horizontal = 6.dp, vertical = 4.dp)
    ) {
        // Header row: "Media" label + folder name (truncated) + repository button + folder picker button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label and the folder name both use weight 1f, so they split the width left after
            // the icon buttons evenly; with no folder name the label takes all of it.
            Text(
                text = "Media",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // Truncated folder name
            if (!folderName.isNullOrEmpty()) {
                // The isNullOrEmpty check smart-casts folderName to non-null here; long names are
                // cut to one line with an ellipsis.
                Text(
                    text = folderName,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                    color = AppColors.Dark.textSecondary,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Repository button
            if (onSelectRepository != null) {
                // The button only exists when a callback is given. Its tint signals whether
                // repositories exist, e.g. repositoryCount 0 gives the tertiary colour and 3 gives
                // the accent.
                IconButton(
                    onClick = onSelectRepository,
                    modifier = Modifier.size(28.dp)
                ) {
                    Icon(
                        Icons.Outlined.VideoLibrary,
                        contentDescription = "Select repository",
                        modifier = Modifier.size(18.dp),
                        tint = if (repositoryCount > 0) AppColors.accent else AppColors.Dark.textTertiary
                    )
                }
            }

            // Folder picker button
            IconButton(
                onClick = onPickFolder,
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Outlined.CreateNewFolder, null)
            }
        }

        Spacer(Modifier.height(4.dp))

        // File list
        if (isLoading) {
            // The order of the branches matters: loading wins even when no folder is set, then a
            // missing folder, then an empty result; the list only renders when all three are
            // false.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = AppColors.accent,
                    strokeWidth = 2.dp
                )
            }
        } else if (folderName.isNullOrEmpty()) {
            // With no folder chosen, this prompt calls the same onPickFolder as the header button.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Outlined.CreateNewFolder,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = AppColors.Dark.textTertiary
                    )
                    Spacer(Modifier.height(8.dp))
                    androidx.compose.material3.TextButton(onClick = onPickFolder) {
                        Text("Select folder", fontSize = 11.sp)
                    }
                }
            }
        } else if (mediaItems.isEmpty()) {
            // A folder is set and loading has finished, but it yielded no items.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No MCRAW files found",
                    color = AppColors.Dark.textTertiary,
                    fontSize = 11.sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                // 4dp gap between items
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keying by uriString ties each card's remembered thumbnail path and position to
                // its video across reorders; Compose's lazy lists require these keys to be unique.
                // The same string is looked up in addedUris to mark the card.
                items(mediaItems, key = { it.uriString }) { video ->
                    MediaItemCard(
                        video = video,
                        isAdded = addedUris.contains(video.uriString),
                        onAddToTimeline = { onAddToTimeline(video) },
                        onDragStart = { pos -> onDragStart(video, pos) },
                        onDragUpdate = { delta -> onDragUpdate(delta) },
                        onDragEnd = { onDragEnd() }
                    )
                }
            }
        }
    }
}

/**
 * Single draggable media item card in the repository panel.
 *
 * - 64dp thumbnail width, 16:9
 * - 6dp corner radius, 4dp padding
 * - Long-press drag with haptic feedback
 * - Double-tap to add to timeline
 */
@Composable
private fun MediaItemCard(
    video: GalleryVideo,
    isAdded: Boolean,
    onAddToTimeline: () -> Unit,
    onDragStart: (Offset) -> Unit,
    onDragUpdate: (Offset) -> Unit,
    onDragEnd: () -> Unit
) {
    // The context is needed both for the thumbnail fetch and for building the image request.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The path is remembered per uriString, so a card reused for another video re-reads the cache
    // at once rather than showing the old image.
    var thumbnailPath by remember(video.uriString) {
        mutableStateOf(ThumbnailCache.getThumbnailPath(video.uri))
    }

    // The fetch only starts when the synchronous lookup missed; once the path is set,
    // recomposition drops this branch and the effect leaves composition.
    if (thumbnailPath == null) {
        LaunchedEffect(video.uriString) {
            // The return value is not used; the path is read back from the cache afterwards. If it
            // is still null, the effect does not rerun for the same key while the card stays
            // composed, so the spinner remains.
            ThumbnailCache.getThumbnail(context, video.uri)
            thumbnailPath = ThumbnailCache.getThumbnailPath(video.uri)
        }
    }

    // Cache the card's root-level position for converting local drag offsets
    var itemRootPosition by remember { mutableStateOf(Offset.Zero) }

    val dark = AppColors.Dark

    // onGloballyPositioned comes before clip and padding, so it records the outer card's root
    // position, which is refreshed on each layout, including while the list scrolls. Both gesture
    // detectors also sit before the padding, so the whole card, padding included, responds to
    // touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                itemRootPosition = coords.positionInRoot()
            }
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (isAdded) dark.surfaceElevated
                else dark.background
            )
            // Double-tap to add to timeline
            .pointerInput("doubleTap_${video.uriString}") {
                // Only onDoubleTap is handled, so single taps do nothing. The haptic pulse fires
                // before the item is handed to the caller.
                detectTapGestures(
                    onDoubleTap = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAddToTimeline()
                    }
                )
            }
            // Long-press drag
            .pointerInput(video.uriString) {
                // The keys on the two pointerInput blocks differ, so each detector has its own
                // coroutine; both restart when the card shows a different uriString. localOffset
                // is relative to the card, so adding the cached root position gives root
                // coordinates, e.g. a card at (0, 300) pressed at (20, 15) starts the drag at (20,
                // 315). A cancel is reported as onDragEnd, so the caller always gets an end. Each
                // move event is consumed, so other handlers such as the list's scrolling do not
                // also process it, and only the per-event delta is passed on; the caller must add
                // the deltas up itself.
                detectDragGesturesAfterLongPress(
                    onDragStart = { localOffset ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onDragStart(itemRootPosition + localOffset)
                    },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = { onDragEnd() },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        onDragUpdate(dragAmount)
                    }
                )
            }
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail — 64dp wide, 16:9
        Box(
            modifier = Modifier
                .width(64.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(4.dp))
                .background(AppColors.Dark.surfaceHighest),
            contentAlignment = Alignment.TopStart
        ) {
            // The !! is needed because a delegated var cannot be smart-cast even after the null
            // check. Crop fills the 16:9 box, trimming whatever does not fit.
            if (thumbnailPath != null) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(thumbnailPath!!))
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The small spinner stands in for the thumbnail while the path is unknown.
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.Center),
                    color = AppColors.accent,
                    strokeWidth = 1.5.dp
                )
            }

            // Added items get a check badge over the thumbnail's top-right corner, on top of the
            // raised background colour chosen above.
            if (isAdded) {
                // Top-right check badge
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(14.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(AppColors.accent.copy(alpha = 0.85f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = "Added",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White
                    )
                }
            }
        }

        Spacer(Modifier.width(6.dp))

        // Video info
        Column(modifier = Modifier.weight(1f)) {
            // The file name is held to one line so every card keeps the same height.
            Text(
                text = video.displayName,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Leaving out the empty label also removes its spacedBy gap, because spacing is
                // only placed between children that are actually present.
                if (video.resolutionLabel.isNotEmpty()) {
                    Text(
                        text = video.resolutionLabel,
                        color = AppColors.Dark.textTertiary,
                        fontSize = 8.sp
                    )
                }
                Text(
                    text = video.formattedDuration,
                    color = AppColors.Dark.textTertiary,
                    fontSize = 8.sp
                )
            }
            // The size sits on its own line below the resolution and duration row.
            Text(
                text = video.formattedSize,
                color = AppColors.Dark.textTertiary,
                fontSize = 8.sp
            )
        }
    }
}
