/*
 * Logs how many audio clips the given project holds, tagged TimelineScreen.
 */
package com.lanlavel.ui.screens

import android.util.Log
import com.lanlavel.timeline.model.TimelineProject

internal suspend fun logAudioClipCount(proj: TimelineProject) {
    Log.i("TimelineScreen", "UI audioClips size=${proj.audioClips.size}")
}
