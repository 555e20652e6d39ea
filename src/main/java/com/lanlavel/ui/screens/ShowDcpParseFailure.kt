/*
 * Reports a failed DCP parse with a short Toast, but only while the failed name is still the
 * selected one.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Shows a Toast when DCP parsing fails.
 */
internal suspend fun showDcpParseFailure(
    currentDcpName: String,
    context: Context,
    selectedDcpName: MutableState<String>
) {
    if (selectedDcpName.value != currentDcpName) return
    Toast.makeText(context, "Failed to parse DCP file", Toast.LENGTH_SHORT).show()
}
