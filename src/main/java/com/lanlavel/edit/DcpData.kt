package com.lanlavel.edit

/**
 * Parsed DNG Camera Profile data.
 * Contains the essential processing parameters from a .dcp file.
 */
data class DcpData(
    val name: String,
    val profileName: String? = null,
    val copyright: String? = null,

    // Calibration illuminants
    val illuminant1: Int = ILLUMINANT_D65,
    val illuminant2: Int = ILLUMINANT_STANDARD_A,

    // Color temperatures of the calibration illuminants
    val temperature1: Float = 6500f,
    val temperature2: Float = 2856f,

    // Color matrices (3x3, row-major, 9 elements)
    // ColorMatrix1 - calibration illuminant 1
    val colorMatrix1: FloatArray? = null,
    // ColorMatrix2 - calibration illuminant 2
    val colorMatrix2: FloatArray? = null,
    // ForwardMatrix1 - calibration illuminant 1
    val forwardMatrix1: FloatArray? = null,
    // ForwardMatrix2 - calibration illuminant 2
    val forwardMatrix2: FloatArray? = null,

    // HueSatMap data
    val hueSatMapDims: IntArray? = null,      // [hueDivisions, satDivisions, valDivisions]
    val hueSatMapData1: FloatArray? = null,   // Illuminant 1 hue/sat/val
    val hueSatMapData2: FloatArray? = null,   // Illuminant 2 hue/sat/val
    val hueSatMapEncoding: Int = 0,           // 0=linear, 1=sRGB

    // LookTable / 3D LUT
    val lookTableDims: IntArray? = null,      // [hueDivisions, satDivisions, valDivisions]
    val lookTableData: FloatArray? = null,    // 3D LUT data
    val lookTableEncoding: Int = 0,           // 0=linear, 1=sRGB

    // Tone curve
    val toneCurve: FloatArray? = null,        // Pairs of (input, output) in 0-1 range

    // Baseline exposure offset
    val baselineExposureOffset: Float = 0f
) {
    /**
     * The illuminant defaults 21 and 17 are D65 and Standard A, and the temperature defaults equal
     * their illuminantToTemperature values. Nothing here recomputes temperatures from codes, so
     * changing an illuminant alone leaves its temperature as it was.
     */
    companion object {
        // DNG Illuminant constants (EXIF-based)
        const val ILLUMINANT_UNKNOWN = 0
        const val ILLUMINANT_DAYLIGHT = 1
        const val ILLUMINANT_FLUORESCENT = 2
        const val ILLUMINANT_TUNGSTEN = 3
        const val ILLUMINANT_FLASH = 4
        const val ILLUMINANT_FINE_WEATHER = 9
        const val ILLUMINANT_CLOUDY = 10
        const val ILLUMINANT_SHADE = 11
        const val ILLUMINANT_DAYLIGHT_FLUORESCENT = 12
        const val ILLUMINANT_DAY_WHITE_FLUORESCENT = 13
        const val ILLUMINANT_COOL_WHITE_FLUORESCENT = 14
        const val ILLUMINANT_WHITE_FLUORESCENT = 15
        const val ILLUMINANT_WARM_WHITE_FLUORESCENT = 16
        const val ILLUMINANT_STANDARD_A = 17
        const val ILLUMINANT_STANDARD_B = 18
        const val ILLUMINANT_STANDARD_C = 19
        const val ILLUMINANT_D55 = 20
        const val ILLUMINANT_D65 = 21
        const val ILLUMINANT_D75 = 22
        const val ILLUMINANT_D50 = 23
        const val ILLUMINANT_ISO_STUDIO_TUNGSTEN = 24
        const val ILLUMINANT_OTHER = 255

        /**
         * XYZ D50 to linear sRGB matrix
         */
        val XYZ_D50_TO_SRGB = floatArrayOf(
            3.133856f, -1.6168667f, -0.4906146f,
            -0.9787684f, 1.9161415f, 0.033454f,
            0.0719453f, -0.2289914f, 1.4052427f
        )

        /**
         * XYZ D50 to ProPhoto RGB matrix
         */
        val XYZ_D50_TO_PROPHOTO = floatArrayOf(
            1.3459433f, -0.2556075f, -0.0511118f,
            -0.5445989f, 1.5081673f, 0.0205351f,
            0.0f, 0.0f, 1.2118129f
        )

        /**
         * ProPhoto RGB to sRGB matrix
         */
        val PROPHOTO_TO_SRGB = floatArrayOf(
            2.0344253f, -0.7271566f, -0.3072687f,
            -0.2282371f, 1.2316641f, -0.003427f,
            -0.0085421f, -0.153224f, 1.161766f
        )

        /**
         * Convert DNG illuminant code to approximate color temperature (Kelvin)
         */
        fun illuminantToTemperature(illuminant: Int): Float {
            // Unlisted codes, including unknown and other, return 5500 K, the same as daylight.
            return when (illuminant) {
                ILLUMINANT_DAYLIGHT -> 5500f
                ILLUMINANT_FLUORESCENT -> 4200f
                ILLUMINANT_TUNGSTEN -> 3200f
                ILLUMINANT_FLASH -> 5500f
                ILLUMINANT_FINE_WEATHER -> 5500f        // Same as daylight
                ILLUMINANT_CLOUDY -> 6500f
                ILLUMINANT_SHADE -> 7500f
                ILLUMINANT_DAYLIGHT_FLUORESCENT -> 6400f
                ILLUMINANT_DAY_WHITE_FLUORESCENT -> 5000f
                ILLUMINANT_COOL_WHITE_FLUORESCENT -> 4150f
                ILLUMINANT_WHITE_FLUORESCENT -> 3450f
                ILLUMINANT_WARM_WHITE_FLUORESCENT -> 2940f
                ILLUMINANT_STANDARD_A -> 2856f
                ILLUMINANT_STANDARD_B -> 4874f
                ILLUMINANT_STANDARD_C -> 6774f
                ILLUMINANT_D55 -> 5500f
                ILLUMINANT_D65 -> 6500f
                ILLUMINANT_D75 -> 7500f
                ILLUMINANT_D50 -> 5000f
                ILLUMINANT_ISO_STUDIO_TUNGSTEN -> 3200f
                else -> 5500f  // Default to daylight
            }
        }

        /**
         * Get human-readable illuminant name
         */
        fun illuminantToName(illuminant: Int): String {
            // Unlisted codes keep their number in the text so they can still be told apart.
            return when (illuminant) {
                ILLUMINANT_UNKNOWN -> "Unknown"
                ILLUMINANT_DAYLIGHT -> "Daylight"
                ILLUMINANT_FLUORESCENT -> "Fluorescent"
                ILLUMINANT_TUNGSTEN -> "Tungsten"
                ILLUMINANT_FLASH -> "Flash"
                ILLUMINANT_FINE_WEATHER -> "Fine Weather"
                ILLUMINANT_CLOUDY -> "Cloudy"
                ILLUMINANT_SHADE -> "Shade"
                ILLUMINANT_DAYLIGHT_FLUORESCENT -> "Daylight Fluorescent"
                ILLUMINANT_DAY_WHITE_FLUORESCENT -> "Day White Fluorescent"
                ILLUMINANT_COOL_WHITE_FLUORESCENT -> "Cool White Fluorescent"
                ILLUMINANT_WHITE_FLUORESCENT -> "White Fluorescent"
                ILLUMINANT_WARM_WHITE_FLUORESCENT -> "Warm White Fluorescent"
                ILLUMINANT_STANDARD_A -> "Standard A"
                ILLUMINANT_STANDARD_B -> "Standard B"
                ILLUMINANT_STANDARD_C -> "Standard C"
                ILLUMINANT_D55 -> "D55"
                ILLUMINANT_D65 -> "D65"
                ILLUMINANT_D75 -> "D75"
                ILLUMINANT_D50 -> "D50"
                ILLUMINANT_ISO_STUDIO_TUNGSTEN -> "ISO Studio Tungsten"
                ILLUMINANT_OTHER -> "Other"
                else -> "Unknown ($illuminant)"
            }
        }
    }

    // Computed properties

    /**
     * Get the matrix to use for rendering (prefers ForwardMatrix)
     */
    val matrix1: FloatArray? get() = forwardMatrix1 ?: colorMatrix1?.let { invert3x3(it) }
    /**
     * Each slot falls back to its ColorMatrix only when its own ForwardMatrix is absent, so slot 1
     * and slot 2 may hold different kinds of matrix.
     */
    val matrix2: FloatArray? get() = forwardMatrix2 ?: colorMatrix2?.let { invert3x3(it) }

    /**
     * true if this DCP has matrices for both calibration illuminants
     */
    fun hasDualIlluminant(): Boolean =
        (colorMatrix1 != null || forwardMatrix1 != null) &&
                (colorMatrix2 != null || forwardMatrix2 != null)

    /**
     * true if this DCP has any matrix data
     */
    fun hasMatrix(): Boolean =
        forwardMatrix1 != null || forwardMatrix2 != null ||
                colorMatrix1 != null || colorMatrix2 != null

    /**
     * true if this DCP has HueSatMap data
     */
    fun hasHueSatMap(): Boolean =
        hueSatMapDims != null && hueSatMapData1 != null &&
                hueSatMapDims.size == 3 && hueSatMapDims[0] > 0

    /**
     * true if this DCP has 3D HueSatMap data
     */
    fun hasHueSatMap3D(): Boolean = hasHueSatMap() && hueSatMapDims!![2] >= 2

    /**
     * true if this DCP has LookTable (3D LUT) data
     */
    fun hasLookTable(): Boolean =
        lookTableDims != null && lookTableData != null &&
                lookTableDims.size == 3 && lookTableDims[0] > 0

    /**
     * true if this DCP has tone curve data
     */
    fun hasToneCurve(): Boolean = toneCurve != null && toneCurve.size >= 4

    /**
     * Interpolate color matrix to ProPhoto RGB colorspace for a given white balance temperature.
     *
     * @param wbTemp Target white balance temperature in Kelvin
     * @param override Optional illuminant override mode
     * @return Interpolated 3x3 matrix combined with XYZ_D50_TO_PROPHOTO
     */
    fun interpolateMatrixToProPhoto(
        wbTemp: Float,
        override: DcpIlluminantOverride = DcpIlluminantOverride.AUTO
    ): FloatArray? {
        val m1 = matrix1
        val m2 = matrix2

        if (m1 == null && m2 == null) return null

        // Apply illuminant override
        when (override) {
            // ILLUMINANT_1 falls back to matrix 2 when matrix 1 is absent, and ILLUMINANT_2 does
            // the reverse. Neither override looks at wbTemp.
            DcpIlluminantOverride.ILLUMINANT_1 -> {
                return if (m1 != null) {
                    multiplyMatrices(XYZ_D50_TO_PROPHOTO, m1)
                } else if (m2 != null) {
                    multiplyMatrices(XYZ_D50_TO_PROPHOTO, m2)
                } else null
            }
            DcpIlluminantOverride.ILLUMINANT_2 -> {
                return if (m2 != null) {
                    multiplyMatrices(XYZ_D50_TO_PROPHOTO, m2)
                } else if (m1 != null) {
                    multiplyMatrices(XYZ_D50_TO_PROPHOTO, m1)
                } else null
            }
            DcpIlluminantOverride.AUTO -> { /* continue with interpolation */ }
        }

        // Single matrix case
        if (m1 == null) return multiplyMatrices(XYZ_D50_TO_PROPHOTO, m2!!)
        // The earlier null check guarantees at least one matrix, so with one missing the other is
        // used unmixed at any temperature.
        if (m2 == null) return multiplyMatrices(XYZ_D50_TO_PROPHOTO, m1)

        // Interpolate between the two matrices based on inverse color temperature:
        //   mix = (1/T - 1/T2) / (1/T1 - 1/T2)
        val colorTempLinear = 1f / wbTemp
        val temp1Linear = 1f / temperature1
        val temp2Linear = 1f / temperature2

        // Example: T1 6500, T2 2856 and wbTemp 5000 give (0.0002 - 0.00035014) / (0.00015385 -
        // 0.00035014) ≈ 0.765, so about 77% of matrix 1. Temperatures beyond either calibration
        // point clamp to 0 or 1. Equal calibration temperatures use matrix 1 alone.
        val mix = if (temp1Linear != temp2Linear) {
            ((colorTempLinear - temp2Linear) / (temp1Linear - temp2Linear)).coerceIn(0f, 1f)
        } else {
            1f
        }

        // Linear interpolation of the two matrices
        val interpolated = FloatArray(9)
        // Both matrices are read at indices 0..8, so an array shorter than 9 throws.
        for (i in 0 until 9) {
            interpolated[i] = m1[i] * mix + m2[i] * (1f - mix)
        }

        return multiplyMatrices(XYZ_D50_TO_PROPHOTO, interpolated)
    }

    /**
     * Interpolate color matrix to sRGB colorspace
     *
     * @param wbTemp Target white balance temperature in Kelvin
     * @param override Optional illuminant override mode
     * @return Interpolated 3x3 matrix combined with XYZ_D50_TO_SRGB
     */
    fun interpolateMatrixToSrgb(
        wbTemp: Float,
        override: DcpIlluminantOverride = DcpIlluminantOverride.AUTO
    ): FloatArray? {
        val m1 = matrix1
        val m2 = matrix2

        if (m1 == null && m2 == null) return null

        // Apply illuminant override
        when (override) {
            DcpIlluminantOverride.ILLUMINANT_1 -> {
                return if (m1 != null) {
                    multiplyMatrices(XYZ_D50_TO_SRGB, m1)
                } else if (m2 != null) {
                    multiplyMatrices(XYZ_D50_TO_SRGB, m2)
                } else null
            }
            DcpIlluminantOverride.ILLUMINANT_2 -> {
                return if (m2 != null) {
                    multiplyMatrices(XYZ_D50_TO_SRGB, m2)
                } else if (m1 != null) {
                    multiplyMatrices(XYZ_D50_TO_SRGB, m1)
                } else null
            }
            DcpIlluminantOverride.AUTO -> { /* continue with interpolation */ }
        }

        // Single matrix case
        if (m1 == null) return multiplyMatrices(XYZ_D50_TO_SRGB, m2!!)
        if (m2 == null) return multiplyMatrices(XYZ_D50_TO_SRGB, m1)

        // Interpolate between the two matrices based on inverse color temperature:
        //   mix = (1/T - 1/T2) / (1/T1 - 1/T2)
        val colorTempLinear = 1f / wbTemp
        val temp1Linear = 1f / temperature1
        val temp2Linear = 1f / temperature2

        // Same weighting as the ProPhoto path, so a change to one should be mirrored in the other.
        val mix = if (temp1Linear != temp2Linear) {
            ((colorTempLinear - temp2Linear) / (temp1Linear - temp2Linear)).coerceIn(0f, 1f)
        } else {
            1f
        }

        // Linearly interpolate between M1 and M2
        val interpolated = FloatArray(9)
        for (i in 0 until 9) {
            interpolated[i] = m1[i] * mix + m2[i] * (1f - mix)
        }

        return multiplyMatrices(XYZ_D50_TO_SRGB, interpolated)
    }

    /**
     * Multiply two 3x3 matrices
     */
    private fun multiplyMatrices(a: FloatArray, b: FloatArray): FloatArray {
        // Row-major product a·b. Applied to a column vector, b acts first, so callers pass the
        // target-space conversion as a and the profile matrix as b. Both arrays need at least 9
        // elements.
        val result = FloatArray(9)
        for (row in 0..2) {
            for (col in 0..2) {
                result[row * 3 + col] =
                    a[row * 3 + 0] * b[0 * 3 + col] +
                    a[row * 3 + 1] * b[1 * 3 + col] +
                    a[row * 3 + 2] * b[2 * 3 + col]
            }
        }
        return result
    }

    /**
     * Invert a 3x3 row-major matrix, or null if it is singular
     */
    private fun invert3x3(m: FloatArray): FloatArray? {
        val c0 = m[4] * m[8] - m[5] * m[7]
        val c1 = m[5] * m[6] - m[3] * m[8]
        val c2 = m[3] * m[7] - m[4] * m[6]
        val det = m[0] * c0 + m[1] * c1 + m[2] * c2
        if (det == 0f) return null
        val s = 1f / det
        return floatArrayOf(
            c0 * s, (m[2] * m[7] - m[1] * m[8]) * s, (m[1] * m[5] - m[2] * m[4]) * s,
            c1 * s, (m[0] * m[8] - m[2] * m[6]) * s, (m[2] * m[3] - m[0] * m[5]) * s,
            c2 * s, (m[1] * m[6] - m[0] * m[7]) * s, (m[0] * m[4] - m[1] * m[3]) * s
        )
    }

    /**
     * Interpolate HueSatMap data for a given white balance temperature.
     * Returns the HueSatMap data interpolated between the two calibration illuminants.
     *
     * @param wbTemp Target white balance temperature in Kelvin
     * @param override Optional illuminant override mode
     * @return Interpolated HueSatMap data array or null if no data
     */
    fun interpolateHueSatMap(
        wbTemp: Float,
        override: DcpIlluminantOverride = DcpIlluminantOverride.AUTO
    ): FloatArray? {
        val hsm1 = hueSatMapData1
        val hsm2 = hueSatMapData2

        if (hsm1 == null && hsm2 == null) return null

        // Apply illuminant override
        when (override) {
            DcpIlluminantOverride.ILLUMINANT_1 -> {
                // Overrides, single-map and size-mismatch cases return the stored array itself,
                // not a copy, so writing into the result changes this profile. Only the blended
                // path allocates.
                return hsm1 ?: hsm2
            }
            DcpIlluminantOverride.ILLUMINANT_2 -> {
                return hsm2 ?: hsm1
            }
            DcpIlluminantOverride.AUTO -> { /* continue with interpolation */ }
        }

        // Single data case
        if (hsm1 == null) return hsm2
        if (hsm2 == null) return hsm1

        // Both available - interpolate based on temperature
        if (hsm1.size != hsm2.size) {
            // When the sizes differ, entries can't be paired, so hsm1 is returned unblended.
            return hsm1
        }

        // Use inverse-temperature mixing, same as the matrix path:
        //   mix = (1/T - 1/T2) / (1/T1 - 1/T2)
        val wbTempLinear = 1f / wbTemp
        val temp1Linear = 1f / temperature1
        val temp2Linear = 1f / temperature2

        // Same weighting as the matrix paths; mix is the share of hsm1.
        val mix = if (temp1Linear != temp2Linear) {
            ((wbTempLinear - temp2Linear) / (temp1Linear - temp2Linear)).coerceIn(0f, 1f)
        } else {
            1f
        }

        // Linear interpolation of every entry
        val result = FloatArray(hsm1.size)
        for (i in result.indices) {
            result[i] = hsm1[i] * mix + hsm2[i] * (1f - mix)
        }

        return result
    }

    /**
     * Generate a tone curve LUT.
     * Converts DNG tone curve (pairs of input/output points in 0-1 range)
     * to a 256-element lookup table.
     *
     * @return FloatArray of 256 elements, or null if no tone curve
     */
    fun generateToneCurveLut(): FloatArray? {
        val curve = toneCurve ?: return null
        // Requires at least two (input, output) pairs.
        if (curve.size < 4) return null

        // Tone curve is pairs: [in1, out1, in2, out2, ...]
        val inputOutputPairs = mutableListOf<Pair<Float, Float>>()
        var i = 0
        // Values are read as (input, output) pairs, and an odd trailing value is dropped. For
        // example, 5 values give 2 pairs.
        while (i < curve.size) {
            if (i + 1 < curve.size) {
                inputOutputPairs.add(Pair(curve[i], curve[i + 1]))
            }
            i += 2
        }

        // At least two points are needed to form a segment.
        if (inputOutputPairs.size < 2) return null

        // Sort for correct interpolation
        if (inputOutputPairs.size > 1) {
            // The segment search below assumes ascending inputs. sortBy is stable, so equal inputs
            // keep their file order.
            inputOutputPairs.sortBy { it.first }
        }

        // Generate 256-element LUT using linear interpolation
        val lut = FloatArray(256)
        for (idx in 0..255) {
            // idx 128 maps to x ≈ 0.502.
            val x = idx / 255f

            // Find surrounding points
            var p1 = inputOutputPairs[0]
            // If x is below the first input or above the last, no segment matches and p1/p2 stay
            // the first and last points. The value is then extrapolated along the line between
            // them and clamped.
            var p2 = inputOutputPairs[inputOutputPairs.size - 1]

            for (j in 0 until inputOutputPairs.size - 1) {
                if (x >= inputOutputPairs[j].first && x <= inputOutputPairs[j + 1].first) {
                    p1 = inputOutputPairs[j]
                    p2 = inputOutputPairs[j + 1]
                    break
                }
            }

            // Linear interpolation
            val y = if (p1.first == p2.first) {
                // Equal inputs would divide by zero, so the first point's output is used instead.
                p1.second
            } else {
                val t = (x - p1.first) / (p2.first - p1.first)
                p1.second + t * (p2.second - p1.second)
            }

            // Outputs are clamped to 0..1 even when points lie outside that range.
            lut[idx] = y.coerceIn(0f, 1f)
        }

        return lut
    }

    /**
     * Equality uses only name and profileName. Matrices, tables and curves are ignored, so two
     * profiles with the same names but different data compare equal and replace each other in sets
     * and map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DcpData
        return name == other.name && profileName == other.profileName
    }

    /**
     * Hashes the same two fields that equals compares, so equal profiles share a hash.
     */
    override fun hashCode(): Int {
        return 31 * name.hashCode() + (profileName?.hashCode() ?: 0)
    }
}
