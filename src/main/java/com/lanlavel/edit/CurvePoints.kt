/*
 * Models a tone curve as control points joined by straight segments, with the identity line as the
 * default. It can be sampled, baked into a 256-entry table or serialised to JSON.
 */
package com.lanlavel.edit

data class CurvePoints(
    val points: List<CurvePoint> = listOf(CurvePoint(0f, 0f), CurvePoint(1f, 1f))
) {
    /**
     * Points are re-sorted by x on every call. Inputs outside them clamp to the end y, and
     * segments with equal x give the left y. Example: between (0,0) and (0.5,0.8), an input of
     * 0.25 gives 0.4.
     */
    fun sample(input: Float): Float {
        if (points.size < 2) return input
        val sorted = points.sortedBy { it.x }
        for (i in 0 until sorted.size - 1) {
            val p1 = sorted[i]
            val p2 = sorted[i + 1]
            if (input >= p1.x && input <= p2.x) {
                val t = if (p2.x != p1.x) (input - p1.x) / (p2.x - p1.x) else 0f
                return p1.y + t * (p2.y - p1.y)
            }
        }
        return if (input < sorted.first().x) sorted.first().y else sorted.last().y
    }

    /**
     * Entry i holds the curve at i/255.
     */
    fun toLut(): FloatArray {
        val lut = FloatArray(256)
        for (i in 0 until 256) {
            lut[i] = sample(i / 255f)
        }
        return lut
    }

    fun toJsonArray(): org.json.JSONArray {
        val arr = org.json.JSONArray()
        for (p in points) {
            val obj = org.json.JSONObject()
            obj.put("x", p.x.toDouble())
            obj.put("y", p.y.toDouble())
            arr.put(obj)
        }
        return arr
    }
}
