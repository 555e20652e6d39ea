/*
 * Lists fourteen editing categories, each pairing an outlined Material icon with a text label, so
 * a single value carries everything needed to draw its entry. The enum holds no state or behavior
 * beyond those two properties.
 */
package com.lanlavel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BlurOff
import androidx.compose.material.icons.outlined.Brightness6
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.Details
import androidx.compose.material.icons.outlined.FilterVintage
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.Lens
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.SlowMotionVideo
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of entries, so inserting or moving
 * a constant shifts both. Labels are string literals, not resources, so they read the same in
 * every locale.
 */
enum class EditCategory(val icon: ImageVector, val label: String) {
    LIGHT(Icons.Outlined.Brightness6, "Light"),
    COLOR(Icons.Outlined.ColorLens, "Color"),
    DETAIL(Icons.Outlined.Details, "Detail"),
    CROP(Icons.Outlined.Crop, "Crop"),
    DENOISE(Icons.Outlined.BlurOff, "Denoise"),
    EFFECTS(Icons.Outlined.FilterVintage, "Effects"),
    SPEED(Icons.Outlined.SlowMotionVideo, "Speed"),
    CURVES(Icons.Outlined.ShowChart, "Curves"),
    LUT(Icons.Outlined.Lens, "LUT"),
    DCP(Icons.Outlined.Videocam, "DCP"),
    MATRIX(Icons.Outlined.ViewModule, "Matrix"),
    CALIBRATION(Icons.Outlined.Contrast, "Calibration"),
    PRESETS(Icons.Outlined.HighQuality, "Presets"),
    EXPORT(Icons.Outlined.Upload, "Export"),
}
