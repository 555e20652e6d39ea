/*
 * Parses a LUT file on the caller's dispatcher, then on the main thread publishes its data, size
 * and name to Compose state, LutDataHolder and the clip's edit parameters, resetting strength to
 * 1.
 */
package com.lanlavel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavel.LutDataHolder
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.timeline.model.VideoClip
import com.lanlavel.viewmodel.TimelineViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importLutToClip(
    context: Context,
    fileName: String,
    gradingClip: VideoClip,
    viewModel: TimelineViewModel,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutName: MutableState<String?>,
    lutStrength: MutableState<Float>,
) {
    // A null parse result returns early and leaves every state holder and the clip unchanged.
    val result = DcpLutRepository.parseLut(context, fileName) ?: return
    withContext(Dispatchers.Main) {
        lutData.value = result.data
        lutSize.intValue = result.size
        // An empty title falls back to the file name minus a .cube or .CUBE suffix, so "Warm.cube"
        // becomes "Warm".
        val name = result.title.ifEmpty { fileName.removeSuffix(".cube").removeSuffix(".CUBE") }
        lutName.value = name
        lutStrength.value = 1f
        LutDataHolder.set(result.data, result.size, 1f)
        // Copying keeps the clip's other edit parameters and replaces only the LUT name and
        // strength.
        val params = gradingClip.editParameters.copy(
            lutName = name,
            lutStrength = 1f
        )
        viewModel.updateClipEditParams(gradingClip.id, params)
    }
}
