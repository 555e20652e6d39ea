/*
 * Runs the video player screen: it opens the file through PlayerViewModel, draws each frame either
 * on a GPU surface or as a CPU bitmap, and layers gestures, controls, stats, metadata and bottom
 * sheets over it. The screen collects the view model's state, and a set of keyed effects turns
 * changes in that state into window brightness, system volume, immersive bars, auto-hiding
 * controls and playback steps. Startup runs in a fixed order: the file is opened after a 400 ms
 * delay, playback starts once the file is open and the GPU surface is ready, and the first frame
 * then ends the wait. Black/white level presets are read from and written to EditStateManager, so
 * this screen and the edit screen share one saved state per source file. The top-level functions
 * after the composable perform the same actions as the inline callbacks, acting on passed-in
 * MutableState holders and the view model.
 */
package com.lanlavel.ui.screens

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.EditParameters
import com.lanlavel.edit.EditStateManager
import com.lanlavel.edit.getEffectiveBlackLevel
import com.lanlavel.edit.getEffectiveWhiteLevel
import com.lanlavel.renderer.GpuOwnership
import com.lanlavel.renderer.GpuPlayerSurface
import com.lanlavel.ui.components.BlackWhiteLevelPresetSheet
import com.lanlavel.ui.components.MetadataChips
import com.lanlavel.ui.components.MetadataInfo
import com.lanlavel.ui.components.PerformanceStats
import com.lanlavel.ui.components.PlayerGestureOverlay
import com.lanlavel.ui.components.SpeedSelectorSheet
import com.lanlavel.ui.components.StatsOverlay
import com.lanlavel.ui.components.TopBar
import com.lanlavel.ui.components.VideoControls
import com.lanlavel.ui.theme.PlayerBackground
import com.lanlavel.viewmodel.PlayerViewModel
import com.lanlavel.viewmodel.RenderMode
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavel.edit.BlackWhiteLevelPreset
import com.lanlavel.viewmodel.PlaybackSpeed
import com.lanlavel.viewmodel.PlayerState

// Top-level screen composable that wires the player state, side effects and the
// video, overlay and sheet views together.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    filePath: String,
    fileName: String,
    onBackClick: () -> Unit,
    onEditClick: (() -> Unit)? = null,
    onNextVideo: (() -> Unit)? = null,
    onPreviousVideo: (() -> Unit)? = null,
    hasNextVideo: Boolean = false,
    hasPreviousVideo: Boolean = false,
    viewModel: PlayerViewModel = viewModel(),
) {    val context = LocalContext.current
    // The host view is passed with the window to WindowCompat.getInsetsController when the system
    // bars are hidden or shown.
    val view = LocalView.current
    // Each new emission of the view model state recomposes the screen, and the keyed effects below
    // compare against its fields.
    val state by viewModel.state.collectAsState()

    // Use a dialog/sheet state for bottom sheets
    var showInfoSheet by remember { mutableStateOf(false) }
    // Stats visibility comes from PreferencesManager rather than local state, so the top bar
    // toggle writes it there and this value follows.
    val showStats by PreferencesManager.statsOverlayEnabled.collectAsState()
    var showSpeedSheet by remember { mutableStateOf(false) }
    var showCalibrationSheet by remember { mutableStateOf(false) }

    // Edit parameters for calibration presets (synced with edit screen)
    var editParameters by remember { mutableStateOf(EditParameters.DEFAULT) }

    // Keyed on filePath; the saved edit state applies only when its sourceUri equals this path
    // exactly, otherwise editParameters is left unchanged.
    LaunchedEffect(filePath) {
        val savedState = EditStateManager.loadState(context)
        if (savedState != null && savedState.sourceUri == filePath) {
            editParameters = savedState.editParameters
        }
    }

    // HD mode toggle - true = full resolution, false = preview capped at 720p
    var isHdMode by remember { mutableStateOf(false) }

    // Track whether GPU resources are marked ready for rendering
    var gpuReady by remember { mutableStateOf(false) }

    // Acquire GPU ownership when PlayerScreen enters composition
    LaunchedEffect(Unit) {
        // The local gpuReady only gates composing the GPU surface; the view model's gpuReady is
        // set separately by the surface's onSurfaceReady callback.
        GpuOwnership.acquire("Player")
        gpuReady = true
    }

    DisposableEffect(Unit) {
        onDispose {
            // Resources are cleaned up by the respective composables
        }
    }

    // Also handle lifecycle for backgrounding (home button, recents, notification shade)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is registered again if the owner changes;
    // ON_PAUSE pauses playback when the app is sent to the background.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                viewModel.pausePlayback()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer on dispose stops later lifecycle events from reaching this
            // view model after the screen leaves composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Render size: full resolution in HD mode, otherwise capped at 720 lines
    val (renderWidth, renderHeight) = remember(state.metadata, isHdMode) {
        // Gives 0 to 0 until metadata exists; the GPU surface is composed only once metadata is
        // non-null, so it never receives this size.
        if (state.metadata == null) {
            0 to 0
        } else {
            // Non-null here because the null case is handled by the branch above.
            val meta = state.metadata!!
            if (isHdMode) {
                meta.width to meta.height
            } else {
                val maxHeight = 720
                // Only heights above 720 are scaled; a height of exactly 720 keeps the native
                // size. Example: 1000x1440 gives ratio 0.5 and 500x720, and toInt truncates any
                // fractional width.
                if (meta.height > maxHeight) {
                    val ratio = maxHeight.toFloat() / meta.height
                    val scaledWidth = (meta.width * ratio).toInt()
                    scaledWidth to maxHeight
                } else {
                    meta.width to meta.height
                }
            }
        }
    }

    // Bottom sheets
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()

    // Immersive mode: hide the system bars while the player is shown
    DisposableEffect(Unit) {
        // If the context is not an Activity, window is null and the system bars are left as they
        // are.
        val window = (context as? Activity)?.window
        window?.let {
            val controller = WindowCompat.getInsetsController(it, view)
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Disposal shows the system bars again when the player leaves composition.
        onDispose {
            window?.let {
                val controller = WindowCompat.getInsetsController(it, view)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Keep the system bars hidden whenever the controls toggle
    LaunchedEffect(state.showControls) {
        // Runs on first composition and again on every change of showControls, hiding the bars
        // each time.
        val window = (context as? Activity)?.window
        val windowInsetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
    }

    // Apply the player brightness to the window
    LaunchedEffect(state.brightness) {
        (context as? Activity)?.window?.let { window ->
            val layoutParams = window.attributes
            // Window brightness is a 0 to 1 override; reassigning window.attributes is what makes
            // the change take effect.
            layoutParams.screenBrightness = state.brightness
            window.attributes = layoutParams
        }
    }

    // Restore the system brightness when leaving the player
    DisposableEffect(Unit) {
        onDispose {
            (context as? Activity)?.window?.let { window ->
                val layoutParams = window.attributes
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = layoutParams
            }
        }
    }

    // Volume Control
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager }
    // The stream maximum is read once and used to convert between the view model's 0 to 1 volume
    // and integer system steps.
    val maxVolume = remember { audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) }

    // Initialize ViewModel with current system volume
    LaunchedEffect(Unit) {
        val currentSystemVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
        // Example: system volume 9 out of a maximum of 15 gives 0.6 in the view model.
        val normalizedVolume = currentSystemVolume.toFloat() / maxVolume
        viewModel.setVolume(normalizedVolume)
    }

    // Update system volume when ViewModel volume changes
    LaunchedEffect(state.volume) {
        // Example: 0.55 times 15 is 8.25, which truncates to step 8; coerceIn keeps any
        // out-of-range value within 0 to maxVolume. A flags value of 0 changes the volume without
        // showing the system volume UI.
        val targetVolume = (state.volume * maxVolume).toInt().coerceIn(0, maxVolume)
        audioManager.setStreamVolume(
            android.media.AudioManager.STREAM_MUSIC,
            targetVolume,
            0
        )
    }

    // Pinch-to-zoom & pan state
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Zoom multiplies into scale and pan adds into offset, while rotation is ignored. Example:
    // pinches of 1.5 and then 1.2 leave scale at 1.8.
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        scale *= zoomChange
        offset += panChange
    }

    // Reset zoom/pan when file changes
    LaunchedEffect(filePath) {
        // A new file starts unzoomed and centred.
        scale = 1f
        offset = Offset.Zero
    }

    // Performance stats
    var stats by remember { mutableStateOf(PerformanceStats()) }
    // The first stats delta is measured from the moment this state was created.
    var lastFrameTime by remember { mutableStateOf(System.currentTimeMillis()) }
    var frameCount by remember { mutableStateOf(0) }
    var fpsAccumulator by remember { mutableStateOf(0f) }

    // Auto-hide controls
    var lastInteractionTime by remember { mutableStateOf(0L) }

    // Holds the playing state across a slider drag, from onSeekStart until onSeekEnd.
    var wasPlayingBeforeSeek by remember { mutableStateOf(false) }

    // Seek state - track if we're currently seeking
    var isSeeking by remember { mutableStateOf(false) }

    // Gesture hints state - show only once per session on first playback
    var showGestureHints by remember { mutableStateOf(false) }
    // Because both flags are remembered, the hints appear at most once while this screen stays
    // composed, even if the file changes.
    var hasShownGestureHints by remember { mutableStateOf(false) }

    // Trigger gesture hints toast once when isPlaying first becomes true
    LaunchedEffect(state.isPlaying) {
        if (state.isPlaying && !hasShownGestureHints) {
            showGestureHints = true
            hasShownGestureHints = true
        }
    }

    // Auto-hide controls after 3 seconds  (unless paused)
    LaunchedEffect(state.showControls, state.isPlaying, lastInteractionTime) {
        // Any change to a key cancels the pending delay, so a new lastInteractionTime restarts the
        // 3 second countdown. While paused, the controls stay visible.
        if (state.showControls && state.isPlaying) {
            delay(3000)
            viewModel.hideControls()
        }
    }

    // Passed to VideoControls so that touching a control restarts the hide timer.
    val resetAutoHide: () -> Unit = {
        lastInteractionTime = System.currentTimeMillis()
    }

    // Stats update on each frame while the overlay is enabled
    LaunchedEffect(state.currentFrame, showStats) {
        // Runs once per change of currentFrame, so deltaTime is the wall-clock gap between
        // successive frames.
        if (showStats && state.metadata != null) {
            val currentTime = System.currentTimeMillis()
            val deltaTime = currentTime - lastFrameTime
            lastFrameTime = currentTime

            // Two frames in the same millisecond give a delta of 0; skipping them avoids dividing
            // by zero.
            if (deltaTime > 0) {
                val instantFps = 1000f / deltaTime
                // Exponential smoothing with a weight of 0.1 on the new sample. Example: a 40 ms
                // delta gives 25 fps, and a previous 30 becomes 30*0.9 + 25*0.1 = 29.5. Because
                // the accumulator starts at 0, the displayed fps climbs gradually.
                fpsAccumulator = fpsAccumulator * 0.9f + instantFps * 0.1f

                // The decode time is a fixed 30% of the frame interval rather than a measurement.
                stats = PerformanceStats(
                    fps = fpsAccumulator,
                    renderTimeMs = if (state.isPlaying) deltaTime.toFloat() else 0f,
                    frameDecodeTimeMs = if (state.isPlaying) (deltaTime * 0.3f) else 0f,
                    currentFrame = state.currentFrame,
                    totalFrames = state.metadata!!.frameCount,
                    renderMode = if (state.renderMode == RenderMode.GPU) "GPU" else "CPU"
                )
            }
        }
    }

    // Breathing room before playback
    var screenReady by remember { mutableStateOf(false) }
    // Restarted for each new filePath; the 400 ms delay runs before the file is opened.
    LaunchedEffect(filePath) {
        delay(400)
        screenReady = true
        // Start loading after the delay
        if (!state.isFileOpen) {
            // Opens the file only if the state read at this moment says no file is open.
            viewModel.openFile(filePath)
        }
    }

    // Auto-start playback once everything is ready (metadata loaded + GPU ready + still not playing)
    LaunchedEffect(state.isFileOpen, state.gpuReady) {
        // Only changes to isFileOpen or gpuReady retrigger this effect; the playing, waiting and
        // metadata conditions are checked when it runs.
        if (state.isFileOpen && state.gpuReady && !state.isPlaying && !state.isWaitingForFirstFrame && state.metadata != null) {
            viewModel.startPlayback()
        }
    }

    // Give GPU pipeline + surface time to initialize, then mark the first frame as rendered.
    LaunchedEffect(state.isWaitingForFirstFrame, state.gpuReady) {
        // After 150 ms the first frame is reported as rendered whether or not the surface has
        // drawn. The surface reports its first drawn frame as well.
        if (state.isWaitingForFirstFrame && state.gpuReady) {
            // If isWaitingForFirstFrame or gpuReady changes within the 150 ms, the effect restarts
            // and this pending call is cancelled.
            delay(150)
            viewModel.onFirstFrameRendered()
        }
    }

    // Children are drawn in order, so the video lies at the bottom, then the gesture overlay,
    // spinner, error text, top bar, stats, chips, controls and sheets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PlayerBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Video Renderer Layer - always visible, behind loading overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offset.x,
                    translationY = offset.y
                ),
            contentAlignment = Alignment.TopStart
        ) {
            when (state.renderMode) {
                RenderMode.GPU -> {
                    // GPU rendering - only when file is open, metadata is loaded, and GPU resources are ready
                    if (state.isFileOpen && state.metadata != null && gpuReady) {
                        val videoWidth = state.metadata!!.width
                        val videoHeight = state.metadata!!.height
                        // Example: 1920x1080 gives about 1.78, which sizes the centred surface to
                        // the video's shape.
                        val videoAspectRatio = videoWidth.toFloat() / videoHeight

                        // Use aspect ratio container to fit GPU canvas to video dimensions
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Recreate the surface when the black/white levels change
                            key(
                                editParameters.blackWhiteLevelPreset,
                                editParameters.customBlackLevel,
                                editParameters.customWhiteLevel
                            ) {
                                // Sizes are passed as the native width and height followed by the
                                // render size. The black and white levels come from the edit
                                // parameters with the frame's own levels as fallback, and the
                                // colour space and HDR mode are passed as enum ordinals, so
                                // reordering those enums changes the values the surface receives.
                                GpuPlayerSurface(
                                    state.currentFrame,
                                    state.metadata!!.width,
                                    state.metadata!!.height,
                                    0,
                                    state.getBayerPattern(),
                                    editParameters.getEffectiveBlackLevel(state.getBlackLevel()),
                                    editParameters.getEffectiveWhiteLevel(state.getWhiteLevel()),
                                    state.wbR,
                                    state.wbG,
                                    state.wbB,
                                    null,
                                    renderWidth,
                                    renderHeight,
                                    state.metadata!!.frameCount,
                                    state.isPlaying,
                                    isSeeking,
                                    outputColorSpace = editParameters.outputColorSpace.ordinal,
                                    hdrMode = editParameters.hdrMode.ordinal,
                                    modifier = Modifier.aspectRatio(videoAspectRatio),
                                    // A ready surface lets playback start; the first frame it
                                    // draws ends the wait for it.
                                    onSurfaceReady = { viewModel.setGpuReady(true) },
                                    onFrameRendered = { viewModel.onFirstFrameRendered() }
                                )
                            }
                        }
                    }
                }
                // Nothing is drawn while currentBitmap is null.
                RenderMode.CPU -> {
                    // CPU rendering
                    state.currentBitmap?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Video frame",
                            modifier = Modifier.fillMaxSize(),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }

        // Unified gesture overlay - handles brightness, volume, play/pause and seek gestures
        PlayerGestureOverlay(
            brightness = state.brightness,
            volume = state.volume,
            isPlaying = state.isPlaying,
            onBrightnessChange = { viewModel.setBrightness(it) },
            onVolumeChange = { viewModel.setVolume(it) },
            onPlayPause = { viewModel.togglePlayback() },
            onSeekForward = { viewModel.skipForward() },
            onSeekBackward = { viewModel.skipBackward() },
            onToggleControls = { viewModel.toggleControls() },
            showGestureHints = showGestureHints,
            onHideGestureHints = { showGestureHints = false },
            // The overlay lies over the frame, so it takes the pinch and pan gestures for it.
            modifier = Modifier.fillMaxSize().transformable(state = transformableState)
        )

        // Loading Indicator
        val showLoading = state.isLoading || !gpuReady
        // The spinner stays up while the view model is loading or until the local GPU ownership
        // step has finished.
        AnimatedVisibility(
            visible = showLoading,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            CircularProgressIndicator(color = Color.White)
        }

        // Error Display
        state.error?.let { error ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The fixed title is followed by the view model's error message.
                Text(
                    text = "Failed to open file",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = error,
                    color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.padding(top = 8.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Top Bar Overlay
        TopBar(
            showControls = state.showControls,
            fileName = fileName,
            onBackClick = onBackClick,
            onInfoClick = { showInfoSheet = true },
            onStatsToggle = {
                PreferencesManager.setStatsOverlayEnabled(!PreferencesManager.statsOverlayEnabled.value)
            },
            onCalibrationClick = {
                showCalibrationSheet = true
            },
            onEditClick = if (onEditClick != null) {
                {
                    // Playback is paused before handing control to the edit callback.
                    viewModel.pausePlayback()
                    onEditClick()
                }
            } else {
                // Passes null when the caller supplied no edit callback.
                null
            },
            onHdToggle = { isHdMode = !isHdMode },
            showStats = showStats,
            isHd = isHdMode,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .displayCutoutPadding()
        )

        // Performance Stats Overlay
        StatsOverlay(
            stats = stats,
            visible = showStats,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .displayCutoutPadding()
                .padding(top = 116.dp, end = 16.dp)
        )

        // Metadata Chips
        state.metadata?.let { meta ->
            MetadataChips(
                metadata = meta,
                showControls = state.showControls,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .displayCutoutPadding()
                    .padding(start = 16.dp, top = 72.dp)
            )
        }

        // During a drag, onSeekStart pauses only if the video was playing, every change seeks, and
        // onSeekEnd resumes only in that case; isSeeking is also handed to the GPU surface.
        VideoControls(
            showControls = state.showControls,
            playing = state.isPlaying,
            progress = state.progress,
            formattedCurrentTime = state.formattedCurrentTime,
            metadata = state.metadata,
            playbackSpeed = state.playbackSpeed,
            looping = state.isLooping,
            onPlayPause = { viewModel.togglePlayback() },
            onSeek = { viewModel.seekToProgress(it) },
            onSeekStart = {
                wasPlayingBeforeSeek = state.isPlaying
                isSeeking = true
                if (wasPlayingBeforeSeek) {
                    viewModel.pausePlayback()
                }
            },
            onSeekChange = { viewModel.seekToProgress(it) },
            onSeekEnd = {
                isSeeking = false
                if (wasPlayingBeforeSeek) {
                    viewModel.startPlayback()
                }
            },
            onSkipBackward = { viewModel.skipBackward() },
            onSkipForward = { viewModel.skipForward() },
            onPreviousFrame = { viewModel.stepBackward() },
            onNextFrame = { viewModel.stepForward() },
            onSpeedClick = { showSpeedSheet = true },
            onLoopToggle = { viewModel.toggleLoop() },
            onNextVideo = onNextVideo,
            onPreviousVideo = onPreviousVideo,
            hasNextVideo = hasNextVideo,
            hasPreviousVideo = hasPreviousVideo,
            resetAutoHide = resetAutoHide,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        )

        // Bottom Sheets
        if (showInfoSheet && state.metadata != null) {
            // The metadata check in the condition is what makes the non-null read inside the sheet
            // hold.
            ModalBottomSheet(
                onDismissRequest = { showInfoSheet = false },
                sheetState = sheetState,
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                MetadataInfo(metadata = state.metadata!!)
            }
        }

        if (showSpeedSheet) {
            // The chosen speed goes straight to the view model, and the sheet stays open until it
            // reports a dismiss.
            SpeedSelectorSheet(
                currentSpeed = state.playbackSpeed,
                onSpeedSelected = { viewModel.setPlaybackSpeed(it) },
                onDismiss = { showSpeedSheet = false }
            )
        }

        if (showCalibrationSheet) {
            // A chosen preset changes the key around the GPU surface, so the surface is recreated,
            // and it is saved with this path and file name for the edit screen to load.
            BlackWhiteLevelPresetSheet(
                currentPreset = editParameters.blackWhiteLevelPreset,
                onPresetSelected = { preset ->
                    editParameters = editParameters.copy(blackWhiteLevelPreset = preset)
                    EditStateManager.saveState(context, EditStateManager.SavedState(filePath, fileName, editParameters))
                },
                onDismiss = { showCalibrationSheet = false }
            )
        }
    }
}

/**
 * Update last interaction time.
 */
fun updateLastInteractionTime(lastInteractionTime: MutableState<Long>) {
    // Stores the current wall-clock time in milliseconds as the latest interaction.
    setLastInteractionTime(lastInteractionTime, System.currentTimeMillis())
}

private fun setShowGestureHints(showGestureHints: MutableState<Boolean>, show: Boolean) {
    // Writes the hint visibility into the passed holder.
    showGestureHints.value = show
}

private fun hasShownGestureHintsOf(hasShownGestureHints: MutableState<Boolean>): Boolean {
    // Returns whether the hints have already been shown.
    return hasShownGestureHints.value
}

private fun setHasShownGestureHints(hasShownGestureHints: MutableState<Boolean>, shown: Boolean) {
    // Records whether the hints have been shown.
    hasShownGestureHints.value = shown
}

private fun isScreenReadyOf(screenReady: MutableState<Boolean>): Boolean {
    // Returns the readiness flag from the passed holder.
    return screenReady.value
}

private fun setScreenReady(screenReady: MutableState<Boolean>, ready: Boolean) {
    // Writes the readiness flag into the passed holder.
    screenReady.value = ready
}

fun onGpuReady(viewModel: PlayerViewModel) {
    // Performs the same call as the surface's inline onSurfaceReady callback.
    viewModel.setGpuReady(true)
}

/**
 * Unlike the inline onFrameRendered callback, this reaches the view model only while
 * isWaitingForFirstFrame is true.
 */
fun onFirstFrame(viewModel: PlayerViewModel, state: State<PlayerState>, frame: Int) {
    // Notify ViewModel when first frame is rendered
    if (playerState(state).isWaitingForFirstFrame) {
        viewModel.onFirstFrameRendered()
    }
}

fun onBrightnessChange(viewModel: PlayerViewModel, brightness: Float) {
    // Forwards a brightness value to the view model, which feeds the window brightness effect.
    viewModel.setBrightness(brightness)
}

fun onVolumeChange(viewModel: PlayerViewModel, volume: Float) {
    // Forwards a 0 to 1 volume to the view model, which the volume effect converts to system
    // steps.
    viewModel.setVolume(volume)
}

fun onSkipBackward(viewModel: PlayerViewModel) {
    // Skips backward through the view model.
    viewModel.skipBackward()
}

fun onTogglePlayback(viewModel: PlayerViewModel) {
    // Toggles between playing and paused.
    viewModel.togglePlayback()
}

fun onSkipForward(viewModel: PlayerViewModel) {
    // Skips forward through the view model.
    viewModel.skipForward()
}

fun onToggleControls(viewModel: PlayerViewModel) {
    // Toggles the visibility of the controls.
    viewModel.toggleControls()
}

fun hideGestureHints(showGestureHints: MutableState<Boolean>) {
    // Hides the gesture hints by writing false.
    setShowGestureHints(showGestureHints, false)
}

fun showInfoSheet(showInfoSheet: MutableState<Boolean>) {
    // Opens the info sheet by writing true.
    setShowInfoSheet(showInfoSheet, true)
}

fun toggleStatsOverlay() {
    // Toggles through PreferencesManager.toggleStatsOverlay, while the screen's top bar writes the
    // negated value with setStatsOverlayEnabled instead.
    PreferencesManager.toggleStatsOverlay()
}

fun showCalibrationSheet(showCalibrationSheet: MutableState<Boolean>) {
    // Opens the calibration sheet by writing true.
    setShowCalibrationSheet(showCalibrationSheet, true)
}

fun onEditClick(viewModel: PlayerViewModel, onEditClick: () -> Unit) {
    // Pause playback before entering edit mode
    viewModel.pausePlayback()
    // Called only after the pause above, matching the order used by the inline top bar callback.
    onEditClick()
}

fun toggleHdMode(isHdMode: MutableState<Boolean>) {
    // Reads the current HD flag and writes its negation.
    setHdMode(isHdMode, !isHdMode(isHdMode))
}

fun onTogglePlaybackTap(viewModel: PlayerViewModel) {
    // Toggles playback in response to a tap.
    viewModel.togglePlayback()
}

fun onSeekToProgress(viewModel: PlayerViewModel, progress: Float) {
    // Seeks to a position given as a fraction of the video.
    viewModel.seekToProgress(progress)
}

fun onSeekStart(
    viewModel: PlayerViewModel,
    state: State<PlayerState>,
    wasPlayingBeforeSeek: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>
) {
    // Remember if we were playing before seeking
    setWasPlayingBeforeSeek(wasPlayingBeforeSeek, playerState(state).isPlaying)
    // Unlike the inline onSeekStart, this pauses whether or not the video was playing;
    // wasPlayingBeforeSeek still records the earlier state.
    setSeeking(isSeeking, true)
    // Pause during seeking
    viewModel.pausePlayback()
}

fun onSeekProgress(viewModel: PlayerViewModel, progress: Float) {
    // Seek to the new position
    viewModel.seekToProgress(progress)
}

fun onSeekEnd(
    viewModel: PlayerViewModel,
    isSeeking: MutableState<Boolean>,
    wasPlayingBeforeSeek: MutableState<Boolean>
) {
    // Clears the seeking flag before deciding whether to resume.
    setSeeking(isSeeking, false)
    // Only resume if we were playing before
    if (wasPlayingBeforeSeek(wasPlayingBeforeSeek)) {
        // Starts playback again only if it was playing when the seek began.
        viewModel.startPlayback()
    }
}

fun onStepForward(viewModel: PlayerViewModel) {
    // Moves forward by one frame.
    viewModel.stepForward()
}

fun onStepBackward(viewModel: PlayerViewModel) {
    // Moves back by one frame.
    viewModel.stepBackward()
}

fun onSkipForwardTap(viewModel: PlayerViewModel) {
    // Skips forward in response to a tap.
    viewModel.skipForward()
}

fun onSkipBackwardTap(viewModel: PlayerViewModel) {
    // Skips backward in response to a tap.
    viewModel.skipBackward()
}

fun showSpeedSheet(showSpeedSheet: MutableState<Boolean>) {
    // Opens the speed sheet by writing true.
    setShowSpeedSheet(showSpeedSheet, true)
}

fun onToggleLoop(viewModel: PlayerViewModel) {
    // Toggles whether playback loops.
    viewModel.toggleLoop()
}

fun hideInfoSheet(showInfoSheet: MutableState<Boolean>) {
    // Closes the info sheet by writing false.
    setShowInfoSheet(showInfoSheet, false)
}

@Composable
fun ColumnScope.MetadataSheetContent(state: State<PlayerState>) {
    // Requires metadata to be loaded before this content is composed.
    MetadataInfo(metadata = playerState(state).metadata!!)
}

fun onSpeedSelected(viewModel: PlayerViewModel, speed: PlaybackSpeed) {
    // Forwards the chosen speed to the view model.
    viewModel.setPlaybackSpeed(speed)
}

fun hideSpeedSheet(showSpeedSheet: MutableState<Boolean>) {
    // Closes the speed sheet by writing false.
    setShowSpeedSheet(showSpeedSheet, false)
}

fun onPresetSelected(
    context: Context,
    filePath: String,
    fileName: String,
    editParameters: MutableState<EditParameters>,
    preset: BlackWhiteLevelPreset
) {
    // The holder is updated first, so the save below reads back the parameters that already
    // contain the new preset.
    setEditParameters(editParameters, editParameters(editParameters).copy(blackWhiteLevelPreset = preset))
    // Save to EditStateManager
    EditStateManager.saveState(context, EditStateManager.SavedState(filePath, fileName, editParameters(editParameters)))
}

fun hideCalibrationSheet(showCalibrationSheet: MutableState<Boolean>) {
    // Closes the calibration sheet by writing false.
    setShowCalibrationSheet(showCalibrationSheet, false)
}
