/*
 * Parses a LUT file by name through DcpLutRepository and, when that yields data, applies it to the
 * editor state and LutDataHolder.
 */
package com.lanlavel.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanlavel.edit.DcpLutRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parse a LUT file and apply it to the editor state on the main thread.
 */
internal suspend fun loadLutFromFile(
    context: Context,
    fileName: String,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutName: MutableState<String?>,
    lutUri: MutableState<String?>,
    lutStrength: MutableState<Float>
) {
    // A null parse result ends the call without touching any state or the holder.
    val parsed = DcpLutRepository.parseLut(context, fileName) ?: return
    // The state writes and holder update in applyParsedLut run on the main dispatcher, whatever
    // context this was called from.
    withContext(Dispatchers.Main) {
        applyParsedLut(
            parsed = parsed,
            fileName = fileName,
            lutData = lutData,
            lutSize = lutSize,
            lutName = lutName,
            lutUri = lutUri,
            lutStrength = lutStrength
        )
    }
}
