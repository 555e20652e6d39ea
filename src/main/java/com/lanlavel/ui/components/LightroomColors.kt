/*
 * Shared opaque ARGB constants for the cool/warm and green/magenta ends.
 */
package com.lanlavel.ui.components

import androidx.compose.ui.graphics.Color

object LightroomColors {
    val TempCool = Color(0xFF4A90D9)    // Blue
    val TempWarm = Color(0xFFD9A34A)    // Orange
    val TintGreen = Color(0xFF4AD97A)   // Green
    val TintMagenta = Color(0xFFD94A90) // Magenta
}
