package com.lanlavel.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.lanlavel.DcpDataHolder
import com.lanlavel.edit.DcpData

/**
 * Applies a successfully parsed DCP to state and the DcpDataHolder.
 */
internal suspend fun applyParsedDcp(
    currentDcpName: String,
    parsed: DcpData,
    selectedDcpName: MutableState<String>,
    dcpData: MutableState<DcpData?>
) {
    // Only apply if the user hasn't switched to a different DCP while we were parsing.
    if (selectedDcpName.value == currentDcpName) {
        dcpData.value = parsed
        // White balance is fixed at 5500 here, not read from the DCP or the project.
        val wbTemp = 5500f
        DcpDataHolder.set(parsed, currentDcpName, wbTemp)
        Log.d("TimelineScreen", "Loaded DCP: ${parsed.name}")
    }
}
