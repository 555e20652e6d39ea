/*
 * Declares top-level Compose Color constants: grayscale light-scheme roles, dark-scheme
 * counterparts suffixed Dark, and fixed player and gradient colors. Each literal is 32-bit ARGB
 * with alpha in the top byte, so 0xFF is opaque.
 */
package com.lanlavel.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme colors: a neutral grayscale palette for the light and dark schemes, plus
 * player-specific colors. Each light-scheme token has a matching dark-scheme value
 * further down this file.
 */

// ---- Shared / light-scheme colors -----------------------------------------------------------

// Primary
val Primary = Color(0xFF424242)
/**
 * Each On value is the content color for the fill above it, here white on gray 0xFF424242.
 */
val OnPrimary = Color(0xFFFFFFFF)
val PrimaryContainer = Color(0xFFE0E0E0)
val OnPrimaryContainer = Color(0xFF212121)

// Secondary
val Secondary = Color(0xFF616161)
val OnSecondary = Color(0xFFFFFFFF)
val SecondaryContainer = Color(0xFFEEEEEE)
val OnSecondaryContainer = Color(0xFF212121)

// Tertiary
val Tertiary = Color(0xFF757575)
val OnTertiary = Color(0xFFFFFFFF)
val TertiaryContainer = Color(0xFFF5F5F5)
val OnTertiaryContainer = Color(0xFF424242)

// Error
val Error = Color(0xFFB3261E)
val OnError = Color(0xFFFFFFFF)
val ErrorContainer = Color(0xFFF9DEDC)
val OnErrorContainer = Color(0xFF410E0B)

// Surfaces
val SurfaceLight = Color(0xFFFAFAFA)
val OnSurfaceLight = Color(0xFF212121)
val SurfaceVariantLight = Color(0xFFEEEEEE)
val OnSurfaceVariantLight = Color(0xFF616161)
val OutlineLight = Color(0xFF9E9E9E)
val OutlineVariantLight = Color(0xFFBDBDBD)

// ---- Dark-scheme colors ---------------------------------------------------------------------

// Primary
val PrimaryDark = Color(0xFFE0E0E0)
/**
 * Dark primary reuses light PrimaryContainer 0xFFE0E0E0 and its container reuses light Primary
 * 0xFF424242, swapping the pair.
 */
val OnPrimaryDark = Color(0xFF212121)
val PrimaryContainerDark = Color(0xFF424242)
val OnPrimaryContainerDark = Color(0xFFE0E0E0)

// Secondary
val SecondaryDark = Color(0xFFBDBDBD)
val OnSecondaryDark = Color(0xFF212121)
val SecondaryContainerDark = Color(0xFF424242)
val OnSecondaryContainerDark = Color(0xFFE0E0E0)

// Tertiary
val TertiaryDark = Color(0xFF9E9E9E)
val OnTertiaryDark = Color(0xFF212121)
val TertiaryContainerDark = Color(0xFF616161)
val OnTertiaryContainerDark = Color(0xFFE0E0E0)

// Error
val ErrorDark = Color(0xFFF2B8B5)
/**
 * Error reds differ by scheme: dark uses pale 0xFFF2B8B5 with deep red content.
 */
val OnErrorDark = Color(0xFF601410)
val ErrorContainerDark = Color(0xFF8C1D18)
val OnErrorContainerDark = Color(0xFFF9DEDC)

// Surfaces
val SurfaceDark = Color(0xFF121212)
/**
 * Near-black 0xFF121212 with light 0xFFE0E0E0 content mirrors SurfaceLight.
 */
val OnSurfaceDark = Color(0xFFE0E0E0)
val SurfaceVariantDark = Color(0xFF1E1E1E)
val OnSurfaceVariantDark = Color(0xFFBDBDBD)
val OutlineDark = Color(0xFF757575)
val OutlineVariantDark = Color(0xFF424242)

// Player-specific colors
val PlayerBackground = Color(0xFF000000)
/**
 * Alpha 0x99 is 153 of 255, about 60 percent opaque black.
 */
val PlayerControlsBackground = Color(0x99000000)
/**
 * Alpha 0x4D is 77 of 255, about 30 percent white, under opaque progress and thumb.
 */
val PlayerSeekBarTrack = Color(0x4DFFFFFF)
val PlayerSeekBarProgress = Color(0xFFFFFFFF)
val PlayerSeekBarThumb = Color(0xFFFFFFFF)
val PlayerButtonBackground = Color(0xFFFFFFFF)
val PlayerButtonIcon = Color(0xFF000000)
/**
 * Alpha 0x33 is 51 of 255, a 20 percent white tint.
 */
val MetadataBadgeBackground = Color(0x33FFFFFF)
val MetadataBadgeText = Color(0xFFFFFFFF)

// Gradient accent
val GradientStart = Color(0xFF424242)
/**
 * Spans Primary's 0xFF424242 to Tertiary's 0xFF757575.
 */
val GradientEnd = Color(0xFF757575)
