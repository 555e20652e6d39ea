package com.lanlavel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavel.LutDataHolder
import com.lanlavel.edit.DcpLutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a previously saved LUT by name and applies it to the editor state on the main thread.
 */
private suspend fun loadSavedLut(
    context: Context,
    savedLutName: String,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutStrength: MutableState<Float>,
    lutName: MutableState<String?>
) {
    // Parsing runs on the caller's dispatcher; only the state writes below are moved to the main
    // thread.
    val parsed = DcpLutRepository.parseLut(context, savedLutName)
    // Compose state and LutDataHolder are written in the same main-thread block, so the UI and the
    // GL renderer receive the same LUT.
    withContext(Dispatchers.Main) {
        if (parsed != null) {
            // On success lutName keeps its value, and the current lutStrength is passed on to the
            // renderer.
            lutData.value = parsed.data
            lutSize.intValue = parsed.size
            // Update singleton for GL renderer
            LutDataHolder.set(parsed.data, parsed.size, lutStrength.value)
        } else {
            // LUT could not be loaded — clear state
            lutName.value = null
            // A failed load also clears the name, so the editor never shows a LUT name without
            // data.
            lutData.value = null
            lutSize.intValue = 0
            LutDataHolder.clear()
        }
    }
}
