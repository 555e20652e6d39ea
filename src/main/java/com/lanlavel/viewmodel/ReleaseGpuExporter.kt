/*
 * Releases a GPU exporter, logging any exception that release throws instead of rethrowing it.
 */
package com.lanlavel.viewmodel

import android.util.Log
import com.lanlavel.export.GpuExporter

private const val TAG = "PlayerViewModel"

internal suspend fun PlayerViewModel.releaseGpuExporter(exporter: GpuExporter) {
    try {
        exporter.release()
    } catch (e: Exception) {
        Log.e(TAG, "Error releasing GPU exporter", e)
    }
}
