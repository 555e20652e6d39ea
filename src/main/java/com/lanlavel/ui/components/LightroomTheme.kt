/*
 * Maps each colour role to a slot of the enclosing MaterialTheme colour scheme, so the roles
 * follow theme changes and can only be read from composable code.
 */
package com.lanlavel.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Lightroom-inspired colour roles.
 *
 * All colors are derived from the active [MaterialTheme.colorScheme].
 */
object LightroomTheme {

    /**
     * Background takes the scheme's surface slot, not its background slot.
     */
    val background: Color
        @Composable
        get() = MaterialTheme.colorScheme.surface

    val surface: Color
        @Composable
        get() = MaterialTheme.colorScheme.surfaceVariant

    val onSurface: Color
        @Composable
        get() = MaterialTheme.colorScheme.onSurface

    val onSurfaceVariant: Color
        @Composable
        get() = MaterialTheme.colorScheme.onSurfaceVariant

    val accent: Color
        @Composable
        get() = MaterialTheme.colorScheme.primary

    /**
     * Shares outlineVariant with divider, so inactive tracks and dividers always match.
     */
    val trackInactive: Color
        @Composable
        get() = MaterialTheme.colorScheme.outlineVariant

    val divider: Color
        @Composable
        get() = MaterialTheme.colorScheme.outlineVariant
}
