package com.lanlavel.edit

import org.json.JSONArray

/**
 * Data class to hold all edit parameters.
 * These values are passed to the GPU shader for real-time processing during playback
 * and to the export pipeline for final processing.
 */
data class EditParameters(
    val brightness: Float = 0.0f,
    val contrast: Float = 0.0f,
    val saturation: Float = 0.0f,
    val vibrance: Float = 0.0f,
    val temperature: Float = 0.0f,  // Warm/cool adjustment
    val tint: Float = 0.0f,  // Magenta/green adjustment
    // Tone controls
    val highlights: Float = 0.0f,
    val midtones: Float = 0.0f,
    val shadows: Float = 0.0f,
    val whites: Float = 0.0f,
    val blacks: Float = 0.0f,
    // Highlight recovery
    val highlightRecovery: Boolean = false,
    // Color grading
    val shadowsColor: ColorGrade = ColorGrade(),
    val midtonesColor: ColorGrade = ColorGrade(),
    val highlightsColor: ColorGrade = ColorGrade(),
    // Curve points for each channel
    val curveMaster: CurvePoints = CurvePoints(),
    val curveRed: CurvePoints = CurvePoints(),
    val curveGreen: CurvePoints = CurvePoints(),
    val curveBlue: CurvePoints = CurvePoints(),
    // Effects
    val sharpenAmount: Float = 0.0f,
    val sharpenRadius: Float = 2.0f,
    val sharpenThreshold: Float = 0.0f,
    val nlmDenoise: Float = 0.0f,
    val chromaDenoise: Float = 0.0f,
    // Temporal denoise
    val temporalDenoise: Float = 0.0f,
    val temporalFrameCount: Int = 8,
    val temporalMotionSensitivity: Float = 0.5f,
    val chromaAberrationFix: Float = 0.0f,
    val dehazeStrength: Float = 0.0f,
    val localContrast: Float = 0.0f,
    val hotPixelFilter: Float = 0.0f,
    val vignetteAmount: Float = 0.0f,
    val vignetteRadius: Float = 0.5f,
    val vignetteSoftness: Float = 0.5f,
    val toneMapMethod: ToneMapMethod = ToneMapMethod.NONE,
    val toneMapStrength: Float = 0.0f,
    // Film grain
    val grainAmount: Float = 0.0f,
    val grainSize: Float = 0.5f,
    // Curve mode
    val curveMode: Int = 0,
    val gamma: Float = 0.0f,
    val tonemapMode: Int = 0,
    // Frame boundaries for playback/export
    val trimInPoint: Int = -1,      // -1 = no trim
    val trimOutPoint: Int = -1,     // -1 = no trim
    // Correction toggles
    val useColorMatrix: Boolean = false,
    // Output color space and HDR
    val outputColorSpace: OutputColorSpace = OutputColorSpace.SRGB,
    val hdrMode: HdrMode = HdrMode.SDR,
    // Output transfer function
    val transferFunction: TransferFunction = TransferFunction.SRGB,
    // DCP profile
    val dcpEnabled: Boolean = false,
    val dcpIlluminantOverride: DcpIlluminantOverride = DcpIlluminantOverride.AUTO,
    // Black/white level
    val blackWhiteLevelPreset: BlackWhiteLevelPreset = BlackWhiteLevelPreset.DYNAMIC,
    val customBlackLevel: Int? = null,
    val customWhiteLevel: Int? = null,
    // Crop
    val cropEnabled: Boolean = false,
    val cropX: Float = 0.0f,
    val cropY: Float = 0.0f,
    val cropWidth: Float = 1.0f,
    val cropHeight: Float = 1.0f,
    val cropAspectRatio: CropAspectRatio = CropAspectRatio.FREE,
    // Dolly Zoom (virtual crop)
    val dollyZoomEnabled: Boolean = false,
    val dollyZoomAmount: Float = 0.0f,  // -1.0 to +1.0 (0 = none, positive = zoom in, negative = zoom out)
    val dollyZoomDuration: Float = 1.0f,  // fraction of trimmed playback duration (10%-200%)
    // Rotation & Flip
    val rotation90: Int = 0,          // Rigid 90-degree steps
    val rotationFine: Float = 0.0f,   // Freeform degrees
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
    // Frame Rate / Speed
    val speed: Float = 1.0f,          // Playback speed multiplier
    // Demosaic
    val demosaicAlgorithm: DemosaicAlgorithm = DemosaicAlgorithm.AMAZE,
    // DCP selection
    val selectedDcpName: String? = null,
    // LUT
    val lutName: String? = null,
    val lutUri: String? = null,
    val lutStrength: Float = 1.0f
) {
    // Convenience aliases
    val sharpen: Float get() = sharpenAmount
    // Reads through to the named field and is not a constructor parameter. copy() and JSON only
    // see the underlying field.
    val vignetteFalloff: Float get() = vignetteSoftness
    val caCorrection: Float get() = chromaAberrationFix

    /**
     * Whether a gradual (animated) crop effect should be applied.
     * Currently this corresponds to dolly zoom only.
     */
    fun hasAnimatedCropEffect(): Boolean {
        // Amounts within 0.001 of zero count as no zoom even when enabled.
        return dollyZoomEnabled && kotlin.math.abs(dollyZoomAmount) > 0.001f
    }

    // Default (no edits) instance
    companion object {
        /**
         * Shared instance: fromJson returns it on failure and isDefault compares against it.
         */
        val DEFAULT = EditParameters()

        /**
         * Deserialize EditParameters from a JSON string.
         * Returns DEFAULT params if the JSON is empty or invalid.
         */
        fun fromJson(json: String): EditParameters {
            // A missing key takes the second argument of its opt call. Only a parse failure falls
            // through to the catch.
            return try {
                val j = org.json.JSONObject(json)
                // Enums are read by ordinal, so reordering or inserting entries changes what
                // stored data means. getOrElse maps an unknown ordinal to the listed fallback.
                // dollyZoomAmount, dollyZoomDuration and speed are clamped here, into [-1, 1],
                // [0.1, 2] and [0.25, 2].
                EditParameters(
                    // Basic tone/color
                    brightness = j.optDouble("brightness", 0.0).toFloat(),
                    contrast = j.optDouble("contrast", 0.0).toFloat(),
                    saturation = j.optDouble("saturation", 0.0).toFloat(),
                    vibrance = j.optDouble("vibrance", 0.0).toFloat(),
                    temperature = j.optDouble("temperature", 0.0).toFloat(),
                    tint = j.optDouble("tint", 0.0).toFloat(),
                    // Tone controls
                    highlights = j.optDouble("highlights", 0.0).toFloat(),
                    midtones = j.optDouble("midtones", 0.0).toFloat(),
                    shadows = j.optDouble("shadows", 0.0).toFloat(),
                    whites = j.optDouble("whites", 0.0).toFloat(),
                    blacks = j.optDouble("blacks", 0.0).toFloat(),
                    highlightRecovery = j.optBoolean("highlightRecovery", false),
                    // Color grading
                    shadowsColor = j.optJSONObject("shadowsColor")?.toColorGrade() ?: ColorGrade(),
                    midtonesColor = j.optJSONObject("midtonesColor")?.toColorGrade() ?: ColorGrade(),
                    highlightsColor = j.optJSONObject("highlightsColor")?.toColorGrade() ?: ColorGrade(),
                    // Effects
                    sharpenAmount = j.optDouble("sharpenAmount", 0.0).toFloat(),
                    sharpenRadius = j.optDouble("sharpenRadius", 2.0).toFloat(),
                    sharpenThreshold = j.optDouble("sharpenThreshold", 0.0).toFloat(),
                    nlmDenoise = j.optDouble("nlmDenoise", 0.0).toFloat(),
                    chromaDenoise = j.optDouble("chromaDenoise", 0.0).toFloat(),
                    temporalDenoise = j.optDouble("temporalDenoise", 0.0).toFloat(),
                    temporalFrameCount = j.optInt("temporalFrameCount", 8),
                    temporalMotionSensitivity = j.optDouble("temporalMotionSensitivity", 0.5).toFloat(),
                    vignetteAmount = j.optDouble("vignetteAmount", 0.0).toFloat(),
                    vignetteRadius = j.optDouble("vignetteRadius", 0.5).toFloat(),
                    vignetteSoftness = j.optDouble("vignetteSoftness", 0.5).toFloat(),
                    toneMapMethod = ToneMapMethod.entries.getOrElse(j.optInt("toneMapMethod", 0)) { ToneMapMethod.NONE },
                    toneMapStrength = j.optDouble("toneMapStrength", 0.0).toFloat(),
                    grainAmount = j.optDouble("grainAmount", 0.0).toFloat(),
                    grainSize = j.optDouble("grainSize", 0.5).toFloat(),
                    curveMode = j.optInt("curveMode", 0),
                    gamma = j.optDouble("gamma", 0.0).toFloat(),
                    tonemapMode = j.optInt("tonemapMode", 0),
                    trimInPoint = j.optInt("trimInPoint", -1),
                    trimOutPoint = j.optInt("trimOutPoint", -1),
                    chromaAberrationFix = j.optDouble("chromaAberrationFix", 0.0).toFloat(),
                    dehazeStrength = j.optDouble("dehazeStrength", 0.0).toFloat(),
                    localContrast = j.optDouble("localContrast", 0.0).toFloat(),
                    hotPixelFilter = j.optDouble("hotPixelFilter", 0.0).toFloat(),
                    useColorMatrix = j.optBoolean("useColorMatrix", false),
                    outputColorSpace = OutputColorSpace.entries.getOrElse(j.optInt("outputColorSpace", 0)) { OutputColorSpace.SRGB },
                    hdrMode = HdrMode.entries.getOrElse(j.optInt("hdrMode", 0)) { HdrMode.SDR },
                    transferFunction = TransferFunction.entries.getOrElse(j.optInt("transferFunction", 0)) { TransferFunction.SRGB },
                    dcpEnabled = j.optBoolean("dcpEnabled", false),
                    dcpIlluminantOverride = DcpIlluminantOverride.entries.getOrElse(j.optInt("dcpIlluminantOverride", 0)) { DcpIlluminantOverride.AUTO },
                    blackWhiteLevelPreset = BlackWhiteLevelPreset.entries.getOrElse(j.optInt("blackWhiteLevelPreset", 0)) { BlackWhiteLevelPreset.DYNAMIC },
                    customBlackLevel = j.optInt("customBlackLevel", -1).takeIf { it >= 0 },
                    customWhiteLevel = j.optInt("customWhiteLevel", -1).takeIf { it >= 0 },
                    cropEnabled = j.optBoolean("cropEnabled", false),
                    cropX = j.optDouble("cropX", 0.0).toFloat(),
                    cropY = j.optDouble("cropY", 0.0).toFloat(),
                    cropWidth = j.optDouble("cropWidth", 1.0).toFloat(),
                    cropHeight = j.optDouble("cropHeight", 1.0).toFloat(),
                    cropAspectRatio = CropAspectRatio.entries.getOrElse(j.optInt("cropAspectRatio", 0)) { CropAspectRatio.FREE },
                    dollyZoomEnabled = j.optBoolean("dollyZoomEnabled", false),
                    dollyZoomAmount = j.optDouble("dollyZoomAmount", 0.0).toFloat().coerceIn(-1f, 1f),
                    dollyZoomDuration = j.optDouble("dollyZoomDuration", 1.0).toFloat().coerceIn(0.1f, 2.0f),
                    rotation90 = j.optInt("rotation90", 0),
                    rotationFine = j.optDouble("rotationFine", 0.0).toFloat(),
                    flipHorizontal = j.optBoolean("flipHorizontal", false),
                    flipVertical = j.optBoolean("flipVertical", false),
                    speed = j.optDouble("speed", 1.0).toFloat().coerceIn(0.25f, 2.0f),
                    demosaicAlgorithm = DemosaicAlgorithm.entries.getOrElse(j.optInt("demosaicAlgorithm", 0)) { DemosaicAlgorithm.AMAZE },
                    // Curve points
                    curveMaster = curvePointsFromJsonArray(j.optJSONArray("curveMaster")),
                    curveRed = curvePointsFromJsonArray(j.optJSONArray("curveRed")),
                    curveGreen = curvePointsFromJsonArray(j.optJSONArray("curveGreen")),
                    curveBlue = curvePointsFromJsonArray(j.optJSONArray("curveBlue")),
                    // DCP / LUT
                    selectedDcpName = j.optString("selectedDcpName", "").ifEmpty { null },
                    lutName = j.optString("lutName", "").ifEmpty { null },
                    lutUri = j.optString("lutUri", "").ifEmpty { null },
                    lutStrength = j.optDouble("lutStrength", 1.0).toFloat()
                )
            } catch (_: Exception) {
                // One bad input discards every field; a partly parsed result is never returned.
                DEFAULT
            }
        }

        /**
         * A missing intensity reads as 0.5 and a missing channel as 0.
         */
        private fun org.json.JSONObject.toColorGrade() = ColorGrade(
            red = optDouble("red", 0.0).toFloat(),
            green = optDouble("green", 0.0).toFloat(),
            blue = optDouble("blue", 0.0).toFloat(),
            intensity = optDouble("intensity", 0.5).toFloat()
        )

        // ============================================================================
        // Crop coordinate conversion helpers
        // ============================================================================

        /**
         * Transform screen-space crop to texture-space crop.
         * Inverse of the texture-to-screen formula:
         * Step 1: Undo flip (screen → unflipped display space)
         * Step 2: Undo rotation (display → unrotated texture space)
         */
        fun screenToTextureCrop(sx: Float, sy: Float, sw: Float, sh: Float,
                                rotation90: Int, flipH: Boolean, flipV: Boolean): FloatArray {
            // Step 1: Undo flip
            var cx = if (flipH) 1f - sx - sw else sx
            // A flip mirrors the whole rectangle, not just its origin, so the far edge becomes the
            // new origin. x 0.1 with w 0.3 becomes 0.6.
            var cy = if (flipV) 1f - sy - sh else sy
            var cw = sw; var ch = sh

            // Step 2: Undo rotation
            val r = ((rotation90 % 4) + 4) % 4
            // Normalises any step count into 0..3, including negatives: -1 becomes 3 and 5 becomes
            // 1. Case 0 falls through with the rectangle unchanged.
            when (r) {
                // Quarter turn: width and height swap. Screen (0.1, 0.2, 0.3, 0.4) becomes texture
                // (0.2, 0.6, 0.4, 0.3), and textureToScreenCrop turns it back.
                1 -> {
                    val nx = cy; val ny = 1f - cx - cw
                    val tw = ch; val th = cw
                    cx = nx; cy = ny; cw = tw; ch = th
                }
                // Half turn: both origins are mirrored and the size is kept.
                2 -> {
                    val nx = 1f - cx - cw; val ny = 1f - cy - ch
                    cx = nx; cy = ny
                }
                // Opposite quarter turn to case 1. Axes swap the other way, so the round trip with
                // textureToScreenCrop's case 3 is exact.
                3 -> {
                    val nx = 1f - cy - ch; val ny = cx
                    val tw = ch; val th = cw
                    cx = nx; cy = ny; cw = tw; ch = th
                }
            }
            return floatArrayOf(cx, cy, cw, ch)
        }

        /**
         * Transform texture-space crop to screen-space crop for display.
         * Step 1: Apply 90° rigid rotation (texture → rotated display space)
         * Step 2: Apply flip (rotated display → screen space)
         */
        fun textureToScreenCrop(tx: Float, ty: Float, tw: Float, th: Float,
                                rotation90: Int, flipH: Boolean, flipV: Boolean): FloatArray {
            // Step 1: Apply 90° rigid rotation
            var sx: Float; var sy: Float; var sw: Float; var sh: Float
            // Each branch is the inverse of the matching branch in screenToTextureCrop. Changing
            // one side without the other breaks the round trip.
            when (((rotation90 % 4) + 4) % 4) {
                1 -> {
                    sx = 1f - ty - th; sy = tx; sw = th; sh = tw
                }
                2 -> {
                    sx = 1f - tx - tw; sy = 1f - ty - th; sw = tw; sh = th
                }
                3 -> {
                    sx = ty; sy = 1f - tx - tw; sw = th; sh = tw
                }
                else -> { sx = tx; sy = ty; sw = tw; sh = th }
            }
            // Step 2: Apply flip
            var cx = sx; var cy = sy
            // Flip is applied after rotation, the reverse of screenToTextureCrop's order. That
            // reversal is what lets the two functions undo each other.
            if (flipH) cx = 1f - cx - sw
            if (flipV) cy = 1f - cy - sh
            return floatArrayOf(cx, cy, sw, sh)
        }

        /**
         * Transform stored screen crop to new screen crop when rotation changes.
         * Inverse-then-forward: old screen → texture → new screen.
         */
        fun transformCropForRotationChange(
            cropX: Float, cropY: Float, cropW: Float, cropH: Float,
            oldRotation90: Int, newRotation90: Int, flipH: Boolean, flipV: Boolean
        ): FloatArray {
            // Flip flags are passed unchanged to both steps, so only the rotation differs. The
            // crop keeps covering the same texture region.
            val tex = screenToTextureCrop(cropX, cropY, cropW, cropH, oldRotation90, flipH, flipV)
            return textureToScreenCrop(tex[0], tex[1], tex[2], tex[3], newRotation90, flipH, flipV)
        }
    }

    /**
     * Serialize to JSON string for persistence.
     */
    fun toJson(): String {
        // Keys here must match the names fromJson reads, or a value silently reverts to its
        // fallback on load.
        val j = org.json.JSONObject()
        j.put("brightness", brightness.toDouble())
        j.put("contrast", contrast.toDouble())
        j.put("saturation", saturation.toDouble())
        j.put("vibrance", vibrance.toDouble())
        j.put("temperature", temperature.toDouble())
        j.put("tint", tint.toDouble())
        j.put("highlights", highlights.toDouble())
        j.put("midtones", midtones.toDouble())
        j.put("shadows", shadows.toDouble())
        j.put("whites", whites.toDouble())
        j.put("blacks", blacks.toDouble())
        j.put("highlightRecovery", highlightRecovery)
        j.put("shadowsColor", shadowsColor.toJsonObject())
        j.put("midtonesColor", midtonesColor.toJsonObject())
        j.put("highlightsColor", highlightsColor.toJsonObject())
        j.put("sharpenAmount", sharpenAmount.toDouble())
        j.put("sharpenRadius", sharpenRadius.toDouble())
        j.put("sharpenThreshold", sharpenThreshold.toDouble())
        j.put("nlmDenoise", nlmDenoise.toDouble())
        j.put("chromaDenoise", chromaDenoise.toDouble())
        j.put("temporalDenoise", temporalDenoise.toDouble())
        j.put("temporalFrameCount", temporalFrameCount)
        j.put("temporalMotionSensitivity", temporalMotionSensitivity.toDouble())
        j.put("vignetteAmount", vignetteAmount.toDouble())
        j.put("vignetteRadius", vignetteRadius.toDouble())
        j.put("vignetteSoftness", vignetteSoftness.toDouble())
        // Stored as an ordinal, matching the index lookup in fromJson.
        j.put("toneMapMethod", toneMapMethod.ordinal)
        j.put("toneMapStrength", toneMapStrength.toDouble())
        j.put("grainAmount", grainAmount.toDouble())
        j.put("grainSize", grainSize.toDouble())
        j.put("curveMode", curveMode)
        j.put("gamma", gamma.toDouble())
        j.put("tonemapMode", tonemapMode)
        j.put("trimInPoint", trimInPoint)
        j.put("trimOutPoint", trimOutPoint)
        j.put("chromaAberrationFix", chromaAberrationFix.toDouble())
        j.put("dehazeStrength", dehazeStrength.toDouble())
        j.put("localContrast", localContrast.toDouble())
        j.put("hotPixelFilter", hotPixelFilter.toDouble())
        j.put("useColorMatrix", useColorMatrix)
        j.put("outputColorSpace", outputColorSpace.ordinal)
        j.put("hdrMode", hdrMode.ordinal)
        j.put("transferFunction", transferFunction.ordinal)
        j.put("dcpEnabled", dcpEnabled)
        j.put("dcpIlluminantOverride", dcpIlluminantOverride.ordinal)
        j.put("blackWhiteLevelPreset", blackWhiteLevelPreset.ordinal)
        // Null is written as -1, and fromJson maps any negative value back to null.
        j.put("customBlackLevel", customBlackLevel ?: -1)
        j.put("customWhiteLevel", customWhiteLevel ?: -1)
        j.put("cropEnabled", cropEnabled)
        j.put("cropX", cropX.toDouble())
        j.put("cropY", cropY.toDouble())
        j.put("cropWidth", cropWidth.toDouble())
        j.put("cropHeight", cropHeight.toDouble())
        j.put("cropAspectRatio", cropAspectRatio.ordinal)
        j.put("dollyZoomEnabled", dollyZoomEnabled)
        j.put("dollyZoomAmount", dollyZoomAmount.toDouble())
        j.put("dollyZoomDuration", dollyZoomDuration.toDouble())
        j.put("rotation90", rotation90)
        j.put("rotationFine", rotationFine.toDouble())
        j.put("flipHorizontal", flipHorizontal)
        j.put("flipVertical", flipVertical)
        j.put("speed", speed.toDouble())
        j.put("demosaicAlgorithm", demosaicAlgorithm.ordinal)
        j.put("curveMaster", curveMaster.toJsonArray())
        j.put("curveRed", curveRed.toJsonArray())
        j.put("curveGreen", curveGreen.toJsonArray())
        j.put("curveBlue", curveBlue.toJsonArray())
        // Null is written as an empty string, and fromJson maps empty back to null. An empty name
        // therefore loads as null.
        j.put("selectedDcpName", selectedDcpName ?: "")
        j.put("lutName", lutName ?: "")
        j.put("lutUri", lutUri ?: "")
        j.put("lutStrength", lutStrength.toDouble())
        return j.toString()
    }

    /**
     * Convert basic parameters to a float array for shader uniforms.
     * Order: brightness, contrast, saturation, temperature, tint,
     *        highlights, shadows, whites, blacks
     */
    fun toBasicUniformArray(): FloatArray {
        // Nine floats in the documented order. The position of each value is its identity for the
        // consumer, so reordering swaps parameters.
        return floatArrayOf(
            brightness,
            contrast,
            saturation,
            temperature,
            tint,
            highlights,
            shadows,
            whites,
            blacks
        )
    }

    /**
     * Convert color grade parameters for shader uniforms.
     * Order: shadowsColor (r,g,b,intensity), midtonesColor (r,g,b,intensity),
     *        highlightsColor (r,g,b,intensity)
     */
    fun toColorGradeUniformArray(): FloatArray {
        // Twelve floats, four per zone in shadows, midtones, highlights order.
        return floatArrayOf(
            shadowsColor.red, shadowsColor.green, shadowsColor.blue, shadowsColor.intensity,
            midtonesColor.red, midtonesColor.green, midtonesColor.blue, midtonesColor.intensity,
            highlightsColor.red, highlightsColor.green, highlightsColor.blue, highlightsColor.intensity
        )
    }

    /**
     * Convert sharpen parameters for shader uniforms.
     */
    fun toSharpenUniformArray(): FloatArray {
        return floatArrayOf(sharpenAmount, sharpenRadius, sharpenThreshold)
    }

    /**
     * Convert denoise parameters for shader uniforms.
     */
    fun toDenoiseUniformArray(): FloatArray {
        return floatArrayOf(chromaDenoise)
    }

    /**
     * Convert vignette parameters for shader uniforms.
     */
    fun toVignetteUniformArray(): FloatArray {
        return floatArrayOf(vignetteAmount, vignetteRadius, vignetteSoftness)
    }

    /**
     * Convert tone curve parameters to a LUT array for shader.
     * Returns null if all curves are at default (no adjustment).
     * LUT layout: first 256 = master, next 256 = red, next 256 = green, next 256 = blue
     */
    fun toCurveData(): FloatArray? {
        // Check if all curves are identity (no adjustment)
        val masterLut = curveMaster.toLut()
        val redLut = curveRed.toLut()
        val greenLut = curveGreen.toLut()
        val blueLut = curveBlue.toLut()

        // Each entry must be within 0.001 of i / 255 on every channel. One deviating entry on any
        // channel makes the full array be returned. Indexes 0..255 are read, so each toLut() must
        // hold at least 256 values.
        val isIdentity = (0 until 256).all { i ->
            val expected = i / 255f
            kotlin.math.abs(masterLut[i] - expected) <= 0.001f &&
            kotlin.math.abs(redLut[i] - expected) <= 0.001f &&
            kotlin.math.abs(greenLut[i] - expected) <= 0.001f &&
            kotlin.math.abs(blueLut[i] - expected) <= 0.001f
        }

        // Null means no curve adjustment at all, so a caller can skip the curve stage.
        if (isIdentity) return null

        // Combine all LUTs into single array: master | red | green | blue
        return FloatArray(256 * 4) { i ->
            when {
                // Flat layout: index 300 reads redLut[44] and index 800 reads blueLut[32].
                i < 256 -> masterLut[i]
                i < 512 -> redLut[i - 256]
                i < 768 -> greenLut[i - 512]
                else -> blueLut[i - 768]
            }
        }
    }

    /**
     * Check if any crop or transform is active.
     */
    fun hasCropOrTransform(): Boolean {
        // Fine rotation below 0.01 degrees counts as no transform.
        return cropEnabled || hasAnimatedCropEffect() || rotation90 != 0 || kotlin.math.abs(rotationFine) > 0.01f ||
            flipHorizontal || flipVertical
    }

    /**
     * Resolve the crop rectangle to apply at a specific frame progress.
     * Returns normalized screen-space crop [x, y, w, h] in [0..1] range.
     *
     * Animated crop modes (e.g. dolly zoom) are resolved here so both timeline preview
     * and export can use identical animation profiles.
     */
    fun getEffectiveCropAtProgress(progress01: Float): FloatArray {
        // When crop is disabled, the base window is the full frame.
        val baseX = if (cropEnabled) cropX else 0f
        val baseY = if (cropEnabled) cropY else 0f
        val baseW = if (cropEnabled) cropWidth else 1f
        val baseH = if (cropEnabled) cropHeight else 1f

        if (!hasAnimatedCropEffect()) {
            return floatArrayOf(baseX, baseY, baseW, baseH)
        }

        // 1. Establish timing bounds.
        val safeDuration = dollyZoomDuration.coerceIn(0.1f, 2.0f)
        // Progress is stretched by the duration fraction. With duration 0.5, p reaches 1 at
        // progress 0.5 and holds there. With duration 2.0, progress 1 only gives p = 0.5, so the
        // zoom ends half done.
        val p = (progress01.coerceIn(0f, 1f) / safeDuration).coerceIn(0f, 1f)

        // 2. Compute a robust target factor.
        // +1 => in (zoom into frame), -1 => out (zoom away from frame).
        val targetIn = (1f - dollyZoomAmount * 0.5f).coerceIn(0.2f, 2.5f)
        // Both targets are 1 - amount * 0.5 with different clamps. targetIn is used only for
        // amount >= 0 (1 at 0, 0.5 at +1). targetOut is used only for amount < 0 (1.5 at -1). If
        // the base crop is the full frame, maxScale is 1, so targetOut 1.5 cannot fit. The
        // animation then runs from 1 / 1.5 ≈ 0.667 up to 1 instead, so the window still widens
        // over time.
        val targetOut = (1f + (-dollyZoomAmount * 0.5f)).coerceIn(1.0f, 2.5f)

        // Largest scale that can still fit fully in-frame based on base crop size.
        val maxScale = minOf(
            if (baseW > 0f) 1f / baseW else 1f,
            if (baseH > 0f) 1f / baseH else 1f
        ).coerceAtLeast(1f)

        // Zoom-out from a full frame cannot change; translate it into zoom-in from a smaller start scale.
        val animatedScale = if (dollyZoomAmount >= 0f) {
            // Zoom-in: scale moves towards targetIn.
            (1f + (targetIn - 1f) * p).coerceIn(0.01f, maxScale)
        } else if (targetOut <= maxScale) {
            // Normal zoom-out: scale moves towards targetOut.
            (1f + (targetOut - 1f) * p).coerceIn(0.01f, maxScale)
        } else {
            // Full-frame dolly-out equivalent: invert to zoom-in reveal from tight crop.
            val fallbackStart = (1f / targetOut).coerceIn(0.2f, 1.0f)
            (fallbackStart + (1f - fallbackStart) * p).coerceIn(0.01f, maxScale)
        }

        // Keep window centered; never collapse below a small minimum crop.
        val cx = baseX + baseW * 0.5f
        val cy = baseY + baseH * 0.5f
        // Scale applies to the base crop size, not the frame. A full-frame base at scale 0.5 gives
        // w = h = 0.5. The 0.01 floor stops the window from vanishing.
        val w = (baseW * animatedScale).coerceIn(0.01f, 1f)
        val h = (baseH * animatedScale).coerceIn(0.01f, 1f)
        // The window stays centred on the base crop, but is pushed back inside the frame if it
        // would cross an edge. Since w <= 1, the range 0..1-w is never empty. Example: centre 0.5,
        // w 0.5 gives x 0.25.
        val x = (cx - w * 0.5f).coerceIn(0f, 1f - w)
        val y = (cy - h * 0.5f).coerceIn(0f, 1f - h)
        return floatArrayOf(x, y, w, h)
    }

    /**
     * Snap crop pixel coordinates to Bayer grid (multiples of 2).
     * Origin is floored to even, dimensions are ceiled to even.
     *
     * @param frameWidth Raw frame width in pixels
     * @param frameHeight Raw frame height in pixels
     * @return IntArray of [x, y, w, h] in pixels, Bayer-aligned
     */
    fun getCropPixelsBayerAligned(frameWidth: Int, frameHeight: Int): IntArray {
        // The crop is stored in screen space and must be taken back to raw frame space before
        // pixels are computed. Otherwise rotated or flipped crops would cut the wrong region.
        val tex = screenToTextureCrop(cropX, cropY, cropWidth, cropHeight,
            rotation90, flipHorizontal, flipVertical)
        val px = (tex[0] * frameWidth).toInt()
        val py = (tex[1] * frameHeight).toInt()
        val pw = (tex[2] * frameWidth).toInt()
        val ph = (tex[3] * frameHeight).toInt()
        // toInt truncates, and halving then doubling floors non-negative values to even. Width is
        // instead rounded up: x 101 and w 101 become x 100 and w 102.
        val alignedX = (px / 2) * 2            // floor to even
        val alignedY = (py / 2) * 2            // floor to even
        val alignedW = ((pw + 1) / 2) * 2      // ceil to even
        val alignedH = ((ph + 1) / 2) * 2      // ceil to even
        // Clamp to frame bounds
        return intArrayOf(
            alignedX,
            alignedY,
            minOf(alignedW, frameWidth - alignedX),
            minOf(alignedH, frameHeight - alignedY)
        )
    }

    /**
     * Get the total effective rotation in degrees (rotation90 * 90 + rotationFine).
     */
    fun getTotalRotationDegrees(): Float = rotation90 * 90f + rotationFine

    /**
     * Compute final export dimensions from crop + rotation.
     * Rigid 90/270 swaps crop aspect; fine rotation keeps the crop rectangle unchanged.
     *
     * @param frameWidth Raw frame width
     * @param frameHeight Raw frame height
     * @return Pair(exportWidth, exportHeight) in pixels
     */
    fun getExportDimensions(frameWidth: Int, frameHeight: Int): Pair<Int, Int> {
        // Only residues 1 and 3 swap the frame axes. Fine rotation never changes the output size.
        val r90 = ((rotation90 % 4) + 4) % 4
        val is90or270 = (r90 == 1) || (r90 == 3)
        val effectiveW = if (is90or270) frameHeight else frameWidth
        val effectiveH = if (is90or270) frameWidth else frameHeight

        // Crop fractions apply to the rotated frame. For a 4000x3000 frame at 90°, cropWidth 0.5
        // gives 0.5 * 3000 = 1500.
        var outW = (cropWidth * effectiveW).toInt()
        var outH = (cropHeight * effectiveH).toInt()
        // Force even dimensions
        outW = (outW / 2) * 2
        outH = (outH / 2) * 2
        // Minimum size
        if (outW < 16) outW = 16
        if (outH < 16) outH = 16
        return Pair(outW, outH)
    }

    /**
     * Compute the output duration in seconds based on trim points and speed.
     * Formula: (trimFrameCount / speed) / sourceFps
     *
     * @param sourceFps The source video/raw frame rate
     * @param sourceFrameCount Total frame count of the source
     * @return Export duration in seconds
     */
    fun getExportDurationSeconds(sourceFps: Double, sourceFrameCount: Int): Double {
        // Trim points are inclusive frame indices, and -1 means the matching end of the source. In
        // 10 and out 19 give 10 frames; at speed 2 and 24 fps that is 10 / 48 ≈ 0.208 s.
        val effectiveTrimIn = if (trimInPoint >= 0) trimInPoint else 0
        val effectiveTrimOut = if (trimOutPoint >= 0) trimOutPoint else sourceFrameCount - 1
        val trimFrameCount = effectiveTrimOut - effectiveTrimIn + 1
        return trimFrameCount.toDouble() / (speed.toDouble() * sourceFps)
    }

    /**
     * Whether the user has changed the playback speed from 1.0x.
     */
    fun hasSpeedChange(): Boolean = speed != 1.0f

    /**
     * Check if export can go through the fast path.
     * True when the checked tone, color, curve and effect parameters are all at their defaults
     * and DCP is disabled.
     */
    fun isFastExportCompatible(): Boolean {
        // Each curve is compared with == against a freshly built default.
        val identityCurve = CurvePoints()  // linear default
        // Floats are compared exactly, so any non-zero value, however small, leaves the fast path.
        // temporalMotionSensitivity is compared with its own default of 0.5, not with zero.
        return contrast == 0.0f
            && saturation == 0.0f
            && vibrance == 0.0f
            && temperature == 0.0f
            && tint == 0.0f
            && highlights == 0.0f
            && midtones == 0.0f
            && shadows == 0.0f
            && whites == 0.0f
            && blacks == 0.0f
            && shadowsColor == ColorGrade()
            && midtonesColor == ColorGrade()
            && highlightsColor == ColorGrade()
            && curveMaster == identityCurve
            && curveRed == identityCurve
            && curveGreen == identityCurve
            && curveBlue == identityCurve
            && sharpenAmount == 0.0f
            && nlmDenoise == 0.0f
            && chromaDenoise == 0.0f
            && temporalDenoise == 0.0f
            && temporalMotionSensitivity == 0.5f
            && chromaAberrationFix == 0.0f
            && dehazeStrength == 0.0f
            && localContrast == 0.0f
            && hotPixelFilter == 0.0f
            && vignetteAmount == 0.0f
            && toneMapStrength == 0.0f
            && grainAmount == 0.0f
            && tonemapMode == 0
            && !dcpEnabled
    }

    /**
     * Check if all parameters are at their default values (no edits applied).
     */
    fun isDefault(): Boolean {
        // Data class equality covers every constructor field, so a trim point, LUT name or crop
        // alone makes this false.
        return this == DEFAULT
    }

}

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
