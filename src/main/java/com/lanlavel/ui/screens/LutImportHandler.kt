/*
 * Applies an already parsed cube LUT to the editor's shared state and to LutDataHolder, resetting
 * strength to full.
 */
package com.lanlavel.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavel.LutDataHolder
import com.lanlavel.edit.CubeLutParser

internal class LutImportHandler(
    private val parsed: CubeLutParser.LutData,
    private val fileName: String,
    private val lutData: MutableState<FloatArray?>,
    private val lutSize: MutableIntState,
    private val lutName: MutableState<String>,
    private val lutUri: MutableState<String?>,
    private val lutStrength: MutableState<Float>,
) {
    fun run() {
        lutData.value = parsed.data
        lutSize.intValue = parsed.size
        // An empty title falls back to the file name minus a .cube or .CUBE suffix; a mixed-case
        // suffix such as .Cube stays.
        lutName.value = parsed.title.ifEmpty {
            fileName.removeSuffix(".cube").removeSuffix(".CUBE")
        }
        lutUri.value = fileName

        // Matches the strength of 1 passed to LutDataHolder below.
        lutStrength.value = 1f
        LutDataHolder.set(parsed.data, parsed.size, 1f)
    }
}
