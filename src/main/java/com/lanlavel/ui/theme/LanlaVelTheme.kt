package com.lanlavel

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.lanlavel.ui.theme.AppColorScheme
import com.lanlavel.ui.theme.DarkAppColorScheme
import com.lanlavel.ui.theme.LightAppColorScheme
import com.lanlavel.ui.theme.LocalAppColorScheme

/**
 * The app's theme: dark or light as the stored theme mode says (SYSTEM follows the device),
 * provided both as [LocalAppColorScheme] and as the Material 3 colour scheme.
 */
@Composable
fun LanlaVelTheme(content: @Composable () -> Unit) {
    val themeMode by PreferencesManager.theme.collectAsState()
    val dark = when (themeMode) {
        PreferencesManager.ThemeMode.SYSTEM -> isSystemInDarkTheme()
        PreferencesManager.ThemeMode.LIGHT -> false
        PreferencesManager.ThemeMode.DARK -> true
    }
    val appColors = if (dark) DarkAppColorScheme else LightAppColorScheme
    CompositionLocalProvider(LocalAppColorScheme provides appColors) {
        MaterialTheme(colorScheme = materialColors(appColors), content = content)
    }
}

private fun materialColors(c: AppColorScheme): ColorScheme {
    val scheme = if (c.isDark) darkColorScheme() else lightColorScheme()
    return scheme.copy(
        primary = c.primary, onPrimary = c.onPrimary,
        primaryContainer = c.primaryContainer, onPrimaryContainer = c.onPrimaryContainer,
        secondary = c.secondary, onSecondary = c.onSecondary,
        secondaryContainer = c.secondaryContainer, onSecondaryContainer = c.onSecondaryContainer,
        tertiary = c.tertiary, onTertiary = c.onTertiary,
        tertiaryContainer = c.tertiaryContainer, onTertiaryContainer = c.onTertiaryContainer,
        error = c.error, onError = c.onError,
        errorContainer = c.errorContainer, onErrorContainer = c.onErrorContainer,
        surface = c.surface, onSurface = c.onSurface,
        surfaceVariant = c.surfaceVariant, onSurfaceVariant = c.onSurfaceVariant,
        background = c.background, onBackground = c.onBackground,
        outline = c.outline, outlineVariant = c.outlineVariant, scrim = c.scrim
    )
}
