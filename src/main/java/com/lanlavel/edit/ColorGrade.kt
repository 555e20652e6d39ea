/*
 * Stores per-channel grade amounts with a blend intensity and writes them to JSON.
 */
package com.lanlavel.edit

import org.json.JSONObject

data class ColorGrade(
    val red: Float = 0f,
    val green: Float = 0f,
    val blue: Float = 0f,
    val intensity: Float = 0.5f
) {
    /**
     * Each key matches its property name.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("red", red)
        put("green", green)
        put("blue", blue)
        put("intensity", intensity)
    }
}
