/*
 * Reads .cube colour lookup tables from a content Uri or from text into a flat float array. Both
 * public entry points wrap the input in a BufferedReader and pass it to parseCubeFile. That
 * function scans the lines once, collecting header values and normalised RGB triples, then checks
 * the triple count against the declared size. Any failure is logged and yields null.
 */
package com.lanlavel.edit

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

object CubeLutParser {

    /**
     * Holds the table as r,g,b triples in file order, along with its edge length and header
     * values.
     */
    data class LutData(
        val data: FloatArray,
        val size: Int,
        val title: String = "",
        val domainMin: FloatArray = floatArrayOf(0f, 0f, 0f),
        val domainMax: FloatArray = floatArrayOf(1f, 1f, 1f)
    ) {
        /**
         * Equality and hashing use only the array contents and size, so two tables that differ
         * only in title or domain compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LutData) return false
            return data.contentEquals(other.data) && size == other.size
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + size
            return result
        }
    }

    /**
     * Returns null when the resolver gives no stream or when anything throws. use closes the
     * reader and stream even on the early return from inside it.
     */
    fun parse(context: Context, uri: Uri): LutData? {
        try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                return null
            }
            inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    return parseCubeFile(reader)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CubeLutParser", "Failed to parse LUT: ${e.message}")
            return null
        }
    }

    fun getBuiltInLuts(): List<String> = emptyList()

    /**
     * Parses in-memory text the same way as parse, logging errors and returning null.
     */
    fun parseString(content: String): LutData? {
        return try {
            val reader = BufferedReader(StringReader(content))
            parseCubeFile(reader)
        } catch (e: Exception) {
            android.util.Log.e("CubeLutParser", "Failed to parse LUT string: ${e.message}")
            null
        }
    }

    /**
     * Domain lines only affect triples read after them, because each triple is normalised as its
     * line is read.
     */
    private fun parseCubeFile(reader: BufferedReader): LutData? {
        var title = ""
        var size = 0
        var domainMin = floatArrayOf(0f, 0f, 0f)
        var domainMax = floatArrayOf(1f, 1f, 1f)
        val dataPoints = mutableListOf<Float>()
        reader.forEachLine { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) {
                return@forEachLine
            }
            when {
                line.startsWith("TITLE", ignoreCase = true) -> {
                    title = line.substringAfter(" ").trim().removeSurrounding("\"")
                }
                line.startsWith("LUT_3D_SIZE", ignoreCase = true) -> {
                    // An unparsable size becomes 0, which is rejected after reading.
                    size = line.substringAfter(" ").trim().toIntOrNull() ?: 0
                }
                line.startsWith("LUT_1D_SIZE", ignoreCase = true) -> {
                    // The 1D size is capped at 33 before the same size check below.
                    size = (line.substringAfter(" ").trim().toIntOrNull() ?: 0).coerceAtMost(33)
                }
                line.startsWith("DOMAIN_MIN", ignoreCase = true) -> {
                    val parts = line.substringAfter(" ").trim().split(Regex("\\s+"))
                    // With fewer than three values the previous domain stays in place, and an
                    // unparsable value falls back to 0.
                    if (parts.size >= 3) {
                        domainMin = floatArrayOf(
                            parts[0].toFloatOrNull() ?: 0f,
                            parts[1].toFloatOrNull() ?: 0f,
                            parts[2].toFloatOrNull() ?: 0f
                        )
                    }
                }
                line.startsWith("DOMAIN_MAX", ignoreCase = true) -> {
                    val parts = line.substringAfter(" ").trim().split(Regex("\\s+"))
                    if (parts.size >= 3) {
                        domainMax = floatArrayOf(
                            parts[0].toFloatOrNull() ?: 1f,
                            parts[1].toFloatOrNull() ?: 1f,
                            parts[2].toFloatOrNull() ?: 1f
                        )
                    }
                }
                // Any line starting with a digit, a minus sign or a dot is taken as a data row.
                // Other keywords match no branch and are ignored.
                line[0].isDigit() || line[0] == '-' || line[0] == '.' -> {
                    val parts = line.split(Regex("\\s+"))
                    // Rows with fewer than three numbers, or with any unparsable number, are
                    // dropped without error.
                    if (parts.size >= 3) {
                        val r = parts[0].toFloatOrNull()
                        val g = parts[1].toFloatOrNull()
                        val b = parts[2].toFloatOrNull()
                        if (r != null && g != null && b != null) {
                            // Normalize each channel into 0..1 using the declared domain
                            val rangeR = domainMax[0] - domainMin[0]
                            val rangeG = domainMax[1] - domainMin[1]
                            val rangeB = domainMax[2] - domainMin[2]
                            // Example: a domain of 0..2 maps 1.0 to 0.5. A zero or negative range
                            // keeps the raw value.
                            val normR = if (rangeR > 0f) (r - domainMin[0]) / rangeR else r
                            val normG = if (rangeG > 0f) (g - domainMin[1]) / rangeG else g
                            val normB = if (rangeB > 0f) (b - domainMin[2]) / rangeB else b
                            dataPoints.add(normR)
                            dataPoints.add(normG)
                            dataPoints.add(normB)
                        }
                    }
                }
            }
        }
        if (size <= 0) {
            android.util.Log.e("CubeLutParser", "Invalid LUT size: $size")
            return null
        }
        // Example: size 33 needs 33*33*33*3 = 107811 floats, and any other count rejects the
        // table.
        val expectedSize = size * size * size * 3
        if (dataPoints.size != expectedSize) {
            android.util.Log.e("CubeLutParser", "LUT data size mismatch: got ${dataPoints.size}, expected $expectedSize")
            return null
        }
        return LutData(dataPoints.toFloatArray(), size, title, domainMin, domainMax)
    }
}
