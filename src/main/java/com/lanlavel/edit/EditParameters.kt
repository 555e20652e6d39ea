package com.lanlavel.edit

import org.json.JSONArray

/**
 * Returns the effective black level. Dynamic keeps the metadata value, static uses the custom level,
 * other presets use their own fixed level; missing values fall back to [metadataBlackLevel].
 */
fun EditParameters.getEffectiveBlackLevel(metadataBlackLevel: Int): Int = when (blackWhiteLevelPreset) {
    // DYNAMIC ignores customBlackLevel even when it is set.
    BlackWhiteLevelPreset.DYNAMIC -> metadataBlackLevel
    // STATIC with no custom level behaves like DYNAMIC.
    BlackWhiteLevelPreset.STATIC -> customBlackLevel ?: metadataBlackLevel
    else -> blackWhiteLevelPreset.blackLevel ?: metadataBlackLevel
}

/**
 * Returns the effective white level. Dynamic keeps the metadata value, static uses the custom level,
 * other presets use their own fixed level; missing values fall back to [metadataWhiteLevel].
 */
fun EditParameters.getEffectiveWhiteLevel(metadataWhiteLevel: Int): Int = when (blackWhiteLevelPreset) {
    BlackWhiteLevelPreset.DYNAMIC -> metadataWhiteLevel
    BlackWhiteLevelPreset.STATIC -> customWhiteLevel ?: metadataWhiteLevel
    else -> blackWhiteLevelPreset.whiteLevel ?: metadataWhiteLevel
}

/**
 * Internal helper for parsing curve point data from JSON.
 * Falls back to the default [CurvePoints] if the array is missing or has fewer than two points.
 */
private fun curvePointsFromJsonArray(arr: JSONArray?): CurvePoints {
    // Zero or one point yields the default curve, never a one-point curve.
    if (arr == null || arr.length() < 2) return CurvePoints()
    val pts = ArrayList<CurvePoint>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // A missing x or y reads as 0.0. Points keep array order and are not sorted. getJSONObject
        // throws if an element is not an object.
        pts.add(CurvePoint(o.optDouble("x", 0.0).toFloat(), o.optDouble("y", 0.0).toFloat()))
    }
    return CurvePoints(pts)
}
