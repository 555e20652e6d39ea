/*
 * Copies a parsed LUT into the editor's Compose state with strength reset to full, and publishes
 * the same data, size and strength to LutDataHolder.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanlavel.LutDataHolder
import com.lanlavel.edit.CubeLutParser

/**
 * Apply a parsed LUT to the editor state and publish it to the holder.
 */
internal suspend fun applyParsedLut(
    parsed: CubeLutParser.LutData,
    fileName: String,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutName: MutableState<String?>,
    lutUri: MutableState<String?>,
    lutStrength: MutableState<Float>
) {
    lutData.value = parsed.data
    lutSize.intValue = parsed.size
    // A non-empty title wins; otherwise the file name minus a .cube or .CUBE suffix is shown, so
    // "warm.cube" becomes "warm".
    lutName.value =
        parsed.title.ifEmpty { fileName.removeSuffix(".cube").removeSuffix(".CUBE") }
    lutUri.value = fileName
    lutStrength.value = 1.0f
    LutDataHolder.set(
        parsed.data,
        parsed.size,
        1.0f
    )
}
