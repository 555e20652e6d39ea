package com.lanlavel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Always dark, on the black player background, whatever the app's theme mode is.
 */
@Composable
fun PlayerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = PrimaryDark, onPrimary = OnPrimaryDark,
            primaryContainer = PrimaryContainerDark, onPrimaryContainer = OnPrimaryContainerDark,
            secondary = SecondaryDark, onSecondary = OnSecondaryDark,
            secondaryContainer = SecondaryContainerDark, onSecondaryContainer = OnSecondaryContainerDark,
            tertiary = TertiaryDark, onTertiary = OnTertiaryDark,
            tertiaryContainer = TertiaryContainerDark, onTertiaryContainer = OnTertiaryContainerDark,
            error = ErrorDark, onError = OnErrorDark,
            errorContainer = ErrorContainerDark, onErrorContainer = OnErrorContainerDark,
            background = PlayerBackground, onBackground = OnSurfaceDark,
            surface = SurfaceDark, onSurface = OnSurfaceDark,
            surfaceVariant = SurfaceVariantDark, onSurfaceVariant = OnSurfaceVariantDark,
            outline = OutlineDark, outlineVariant = OutlineVariantDark
        ),
        content = content
    )
}
