/*
 * Parses a named LUT file and, on success, writes the result into the caller's Compose state
 * holders on the main thread.
 */
package com.lanlavel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavel.edit.DcpLutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// =============================================================================
// LUT Loading Helpers
// =============================================================================
internal suspend fun loadLutIntoState(
    context: Context,
    fileName: String,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutName: MutableState<String?>,
    lutUri: MutableState<String?>,
    lutStrength: MutableState<Float>
) {
    // A null parse result ends the call early, leaving every state holder untouched.
    val parsed = DcpLutRepository.parseLut(context, fileName) ?: return
    // Parsing runs on the caller's dispatcher; only the state update is moved to Main.
    withContext(Dispatchers.Main) {
        applyParsedLut(parsed, fileName, lutData, lutSize, lutName, lutUri, lutStrength)
    }
}
