package com.lanlavel.ui.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════════
// Extended Color Palette
// ═══════════════════════════════════════════════════════════════════

/**
 * Semantic color palette for LanlaVel.
 *
 * The palette is split into **accent** colors shared across both themes,
 * and **theme-specific** color groups under [Dark] and [Light].
 *
 * Use [isSystemInDarkTheme()] in Compose to pick the correct group.
 *
 * Accent Gradient: #FF6B35 (Warm Orange) -> #E55A2B (Red-Orange)
 */
object AppColors {

    // ── Accent Gradient (shared across themes) ──
    val accent = Color(0xFFFF6B35)       // Warm Orange (gradient start)
    val accentDark = Color(0xFFE55A2B)   // Red-Orange (gradient end)
    val accentLight = Color(0xFFFFAB91)
    val playhead = Color(0xFFFF4444)    // Hot Red
    val success = Color(0xFF4CAF50)      // Green
    val warning = Color(0xFFFFA726)      // Amber
    val info = Color(0xFF29B6F6)         // Sky Blue

    // ── Error Tokens (shared across themes) ──
    object Error {
        // Inside AppColors, `Error` resolves to this object rather than kotlin.Error. Each token
        // has a `Dark` twin for dark backgrounds.
        val color = Color(0xFFB3261E)
        val colorDark = Color(0xFFF2B8B5)        // On dark backgrounds
        val container = Color(0xFFF9DEDC)
        val containerDark = Color(0xFF8C1D18)
        val onError = Color(0xFFFFFFFF)
        val onErrorDark = Color(0xFF601410)
        val onContainer = Color(0xFF410E0B)      // Error text in error containers
        val onContainerDark = Color(0xFFF9DEDC)
    }

    // ── Dark Theme ──
    object Dark {
        val background = Color(0xFF1A1A1A)
        val surface = Color(0xFF2D2D2D)
        val surfaceElevated = Color(0xFF3A3A3A)
        val surfaceHighest = Color(0xFF454545)   // Highest elevation tier

        val textPrimary = Color(0xFFFFFFFF)
        val textSecondary = Color(0xFFAAAAAA)
        val textTertiary = Color(0xFF777777)
        val textDisabled = Color(0xFF555555)

        val divider = Color(0xFF3D3D3D)
        val tickMajor = Color(0xFF888888)
        val tickMinor = Color(0xFF555555)

        /**
         * Aliases must stay below the values they copy, because initializers run in declaration
         * order.
         */
        val outline = textDisabled
        val outlineVariant = divider

        val onAccent = Color(0xFFFFFFFF)          // Light text on accent in dark mode
        val onSurface = textPrimary               // Primary text on surfaces (dark mode)
        val onSurfaceVariant = Color(0xFFBDBDBD)  // Secondary text on variant surfaces (dark mode)
        val accentContainer = Color(0xFF5D2E1A)    // Accent-tinted surface
        /**
         * This literal does not reference accentLight, so changing accentLight leaves this value
         * as it is.
         */
        val onAccentContainer = Color(0xFFFFAB91)  // Accessible accent text (Value of 'accentLight')
        /**
         * Set apart from Error.containerDark. Editing one does not change the other.
         */
        val errorContainer = Color(0xFF93000A)      // Error-tinted surface
        val onErrorContainer = Color(0xFFFFDAD6)    // Soft Rose text in error containers
        val successContainer = Color(0xFF1B5E20)    // Success-tinted surface
        val onSuccessContainer = Color(0xFFA5D6A7)  // Green text in success containers
        val scrim = Color(0xFF000000)                // Fully opaque scrim
        val dimmedOverlay = Color(0xAA000000)      // Semi-transparent overlay (67% black)

        /**
         * Runs from the lighter surface to the darker background.
         */
        val gradientStart = surface
        val gradientEnd = background

        // Accent gradient brush colors
        val gradientAccentStart = accent
        val gradientAccentEnd = accentDark
    }

    // ── Light Theme ──
    object Light {
        val background = Color(0xFFFAFAFA)
        val surface = Color(0xFFFFFFFF)          // Pure white cards/panels
        val surfaceElevated = Color(0xFFF5F5F5)   // Tonal elevation
        val surfaceHighest = Color(0xFFEEEEEE)    // Highest elevation tier

        val textPrimary = Color(0xFF1A1A1A)
        val textSecondary = Color(0xFF666666)
        val textTertiary = Color(0xFF999999)
        val textDisabled = Color(0xFFBDBDBD)

        val divider = Color(0xFFE0E0E0)            // Subtle divider on light bg
        val tickMajor = Color(0xFFBDBDBD)
        val tickMinor = Color(0xFFE0E0E0)

        val outline = textDisabled
        val outlineVariant = divider

        val onAccent = Color(0xFFFFFFFF)          // Text on accent-colored elements
        val onSurface = textPrimary               // Primary text on surfaces (light mode)
        val onSurfaceVariant = textSecondary      // Secondary text on variant surfaces (light mode)
        val accentContainer = Color(0xFFFFE0D6)   // Accent-tinted surface (light)
        val onAccentContainer = Color(0xFF5D2E1A) // Accent text in accent containers
        val errorContainer = Color(0xFFF9DEDC)    // Error-tinted surface (light)
        val onErrorContainer = Color(0xFF410E0B)  // Error text in error containers
        val successContainer = Color(0xFFC8E6C9)  // Success-tinted surface (light)
        val onSuccessContainer = Color(0xFF1B5E20) // Success text in success containers
        val scrim = Color(0xFF000000)              // Fully opaque scrim
        val dimmedOverlay = Color(0x66000000)      // Semi-transparent overlay (40% black)

        val gradientStart = surface
        val gradientEnd = surfaceElevated

        // Accent gradient brush colors (adjusted for light bg)
        val gradientAccentStart = Color(0xFFFF6B35)
        /**
         * The start repeats the accent value as a literal, and the end is lighter than accentDark.
         * Neither follows edits to the shared accents.
         */
        val gradientAccentEnd = Color(0xFFFF8A50)
    }

    // ── Player-Specific (Theme-Independent, always dark for video) ──
    object Player {
        val background = Color(0xFF000000)
        /**
         * Alpha 0x99 is 153/255, about 60% black, so video stays visible behind the controls.
         */
        val controlsBackground = Color(0x99000000)
        val controlsBackgroundSolid = Color(0xFF1A1A1A)

        // Seek bar
        val seekBarTrack = Color(0x4DFFFFFF)           // 30% white
        val seekBarProgress = Color(0xFFFFFFFF)
        val seekBarBuffer = Color(0x80FFFFFF)          // 50% white
        val seekBarThumb = Color(0xFFFFFFFF)

        // Control buttons
        val buttonBackground = Color(0xFFFFFFFF)
        val buttonBackgroundDim = Color(0x80FFFFFF)
        val buttonIcon = Color(0xFF000000)

        // Metadata
        val metadataBadge = Color(0x33FFFFFF)
        val metadataText = Color(0xFFFFFFFF)

        // Gestures
        val gestureOverlay = Color(0x80000000)
        val gestureIcon = Color(0xFFFFFFFF)
    }

    // ── Timeline-Specific ──
    object Timeline {
        /**
         * Timeline always takes Dark tokens, whatever theme is active.
         */
        val background = Dark.background
        val filmstripBackground = Dark.surface
        val trimHandle = accent
        val trimHandleInner = Color(0xFFFFFFFF)
        /**
         * Qualified because a bare `playhead` here would name this property itself, not the shared
         * token.
         */
        val playhead = AppColors.playhead
        /**
         * Same red as playhead at alpha 0x40 (64/255, about 25%). It is a separate literal, so it
         * does not follow changes to playhead.
         */
        val playheadGlow = Color(0x40FF4444)
        /**
         * Same value as Dark.dimmedOverlay (0xAA = 170/255), kept as its own literal.
         */
        val dimmedRegion = Color(0xAA000000)
        val timecodeActive = Dark.textPrimary
        val timecodeInactive = Dark.textSecondary
        val tickMajor = Dark.tickMajor
        val tickMinor = Dark.tickMinor
        /**
         * Accent RGB at alpha 0x40 (about 25%). It is a literal, so it does not track accent.
         */
        val selectionHighlight = Color(0x40FF6B35)
    }
}
