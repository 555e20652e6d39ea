/*
 * Parses a LUT from the repository and, on success, pushes its data, size and name into the
 * Compose state and LutDataHolder on the main thread. The holder takes the current lutStrength
 * from params. A null parse changes nothing and shows no message.
 */
package com.lanlavel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavel.LutDataHolder
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.edit.EditParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadLutTask(
    context: Context,
    repoFileName: String,
    params: EditParameters,
    lutData: MutableState<FloatArray?>,
    lutSize: MutableIntState,
    lutUri: MutableState<String?>
) {
    val lutResult = DcpLutRepository.parseLut(context, repoFileName)
    if (lutResult != null) {
        withContext(Dispatchers.Main) {
            lutData.value = lutResult.data
            lutSize.intValue = lutResult.size
            // This stores the repository file name, not a content URI.
            lutUri.value = repoFileName
            LutDataHolder.set(lutResult.data, lutResult.size, params.lutStrength)
        }
    }
}
