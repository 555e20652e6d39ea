/*
 * Defines an immutable set of theme colours, the static CompositionLocal that hands one set to
 * composables, and the dark and light sets built from AppColors. Both sets pass every constructor
 * argument by position, so adding, removing or reordering a parameter shifts each later colour
 * into the wrong slot without a compile error, since all but the final Boolean are Color. Material
 * slots reuse app tokens: in the dark set, secondary takes AppColors.Dark.textSecondary and
 * onSecondary takes AppColors.Dark.background. Accent, accentDark, playhead, success, warning and
 * info are shared by both sets, and isDark is true only for the dark one.
 */
package com.lanlavel.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's colours for one theme: the Material 3 slots first, then the app's own tokens
 * (see [AppColors]), in the order in which [DarkAppColorScheme] and [LightAppColorScheme] pass them.
 */
@Immutable
class AppColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val background: Color,
    val onBackground: Color,
    val outline: Color,
    val outlineVariant: Color,
    val scrim: Color,
    val accent: Color,
    val accentDark: Color,
    val playhead: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,
    val surfaceElevated: Color,
    val surfaceHighest: Color,
    val tickMajor: Color,
    val tickMinor: Color,
    val divider: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val gradientAccentStart: Color,
    val gradientAccentEnd: Color,
    val success: Color,
    val warning: Color,
    val info: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val dimmedOverlay: Color,
    val isDark: Boolean
)


/**
 * CompositionLocal to provide the color scheme throughout the app.
 */
val LocalAppColorScheme: ProvidableCompositionLocal<AppColorScheme> = staticCompositionLocalOf<AppColorScheme> {
    // Runs only when LocalAppColorScheme.current is read with no provider above it, and throws
    // IllegalStateException instead of falling back to a default scheme, so any composition that
    // reads it, previews and tests included, must provide a scheme first. Because the local is
    // static, replacing the provided scheme recomposes the whole subtree under the provider rather
    // than only the composables that read it.
    error("No AppColorScheme provided. Make sure to wrap your content in LanlavelTheme.")
}

/** Color scheme for the dark theme. */
val DarkAppColorScheme = AppColorScheme(
    AppColors.accent,
    AppColors.Dark.onAccent,
    AppColors.Dark.accentContainer,
    AppColors.Dark.onAccentContainer,
    AppColors.Dark.textSecondary,
    AppColors.Dark.background,
    AppColors.Dark.surfaceElevated,
    AppColors.Dark.textPrimary,
    AppColors.Dark.textTertiary,
    AppColors.Dark.background,
    AppColors.Dark.surface,
    AppColors.Dark.textSecondary,
    AppColors.Error.colorDark,
    AppColors.Error.onErrorDark,
    AppColors.Error.containerDark,
    AppColors.Error.onContainerDark,
    AppColors.Dark.surface,
    AppColors.Dark.textPrimary,
    AppColors.Dark.surfaceElevated,
    AppColors.Dark.textSecondary,
    AppColors.Dark.background,
    AppColors.Dark.textPrimary,
    AppColors.Dark.outline,
    AppColors.Dark.outlineVariant,
    AppColors.Dark.scrim,
    AppColors.accent,
    AppColors.accentDark,
    AppColors.playhead,
    AppColors.Dark.textPrimary,
    AppColors.Dark.textSecondary,
    AppColors.Dark.textTertiary,
    AppColors.Dark.textDisabled,
    AppColors.Dark.surfaceElevated,
    AppColors.Dark.surfaceHighest,
    AppColors.Dark.tickMajor,
    AppColors.Dark.tickMinor,
    AppColors.Dark.divider,
    AppColors.Dark.gradientStart,
    AppColors.Dark.gradientEnd,
    AppColors.Dark.gradientAccentStart,
    AppColors.Dark.gradientAccentEnd,
    AppColors.success,
    AppColors.warning,
    AppColors.info,
    AppColors.Dark.successContainer,
    AppColors.Dark.onSuccessContainer,
    AppColors.Dark.dimmedOverlay,
    true
)

/** Color scheme for the light theme. */
val LightAppColorScheme = AppColorScheme(
    AppColors.accent,
    AppColors.Light.onAccent,
    AppColors.Light.accentContainer,
    AppColors.Light.onAccentContainer,
    AppColors.Light.textSecondary,
    AppColors.Light.background,
    AppColors.Light.surfaceElevated,
    AppColors.Light.textPrimary,
    AppColors.Light.textTertiary,
    AppColors.Light.background,
    AppColors.Light.surface,
    AppColors.Light.textSecondary,
    AppColors.Error.color,
    AppColors.Error.onError,
    AppColors.Error.container,
    AppColors.Error.onContainer,
    AppColors.Light.surface,
    AppColors.Light.textPrimary,
    AppColors.Light.surfaceElevated,
    AppColors.Light.textSecondary,
    AppColors.Light.background,
    AppColors.Light.textPrimary,
    AppColors.Light.outline,
    AppColors.Light.outlineVariant,
    AppColors.Light.scrim,
    AppColors.accent,
    AppColors.accentDark,
    AppColors.playhead,
    AppColors.Light.textPrimary,
    AppColors.Light.textSecondary,
    AppColors.Light.textTertiary,
    AppColors.Light.textDisabled,
    AppColors.Light.surfaceElevated,
    AppColors.Light.surfaceHighest,
    AppColors.Light.tickMajor,
    AppColors.Light.tickMinor,
    AppColors.Light.divider,
    AppColors.Light.gradientStart,
    AppColors.Light.gradientEnd,
    AppColors.Light.gradientAccentStart,
    AppColors.Light.gradientAccentEnd,
    AppColors.success,
    AppColors.warning,
    AppColors.info,
    AppColors.Light.successContainer,
    AppColors.Light.onSuccessContainer,
    AppColors.Light.dimmedOverlay,
    false
)
