/*
 * Drives a native renderer for a single raw photo through JNI. init or initWithSurface hands the
 * frame's Bayer data, pattern, black and white levels and white-balance gains to the native side
 * and records the frame size. Grading, LUT, curve, denoise and tone-map setters then push edit
 * state, and render, renderToSurface, renderToBitmap and computeHistogram read results back. An
 * initialized flag gates these calls: before a successful init, setters are dropped and readers
 * return null or false. Re-initializing releases the previous native state first.
 */
package com.lanlavel.renderer

import android.graphics.Bitmap
import android.view.Surface
import com.lanlavel.decoder.RawFrameData
import com.lanlavel.edit.EditParameters
import java.nio.ByteBuffer
import kotlin.collections.sliceArray
import kotlin.ranges.until

class PhotoRenderer {
    companion object {
        const val BAYER_RGGB = 0
        const val BAYER_BGGR = 1
        const val BAYER_GRBG = 2
        const val BAYER_GBRG = 3

        /**
         * Runs when the class is initialized, so the native library is loaded before any
         * instance's external method can be called.
         */
        init {
            System.loadLibrary("mcrawdecoder")
        }

        /**
         * Matching ignores case and unknown names fall back to RGGB: "GRBG" gives 2, "xggr" gives
         * 0.
         */
        fun stringToBayerPattern(pattern: String): Int {
            return when (pattern.lowercase()) {
                "rggb" -> BAYER_RGGB
                "bggr" -> BAYER_BGGR
                "grbg" -> BAYER_GRBG
                "gbrg" -> BAYER_GBRG
                else -> BAYER_RGGB
            }
        }
    }

    private var initialized = false
    /**
     * Holds the frame bytes while the native side is initialized; release sets it back to null.
     */
    private var rawData: ByteArray? = null
    /**
     * Set from the frame on init and kept after release; renderToBitmap uses them to size the
     * bitmap and check the buffer length.
     */
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    val isInitialized: Boolean
        get() = initialized

    fun init(
        frameData: RawFrameData,
        bayerPattern: Int = stringToBayerPattern(frameData.bayerPattern)
    ): Boolean {
        // An earlier session is released before the new frame is passed on, which clears rawData
        // and the flag.
        if (initialized) {
            release()
        }

        // These fields are set before the native call, so they reflect the new frame even when
        // nativePhotoInit returns false.
        rawData = frameData.rawData
        width = frameData.width
        height = frameData.height

        val wb = frameData.whiteBalance
        // Gains are taken only when at least three are present; a shorter array, say with two
        // entries, sends 1.0 for all three channels.
        initialized = nativePhotoInit(
            frameData.rawData,
            frameData.width,
            frameData.height,
            bayerPattern,
            frameData.blackLevel,
            frameData.whiteLevel,
            if (wb.size >= 3) wb[0] else 1.0f,
            if (wb.size >= 3) wb[1] else 1.0f,
            if (wb.size >= 3) wb[2] else 1.0f
        )

        return initialized
    }

    /**
     * Same sequence as init, with the output Surface passed to the native initializer as well.
     */
    fun initWithSurface(
        frameData: RawFrameData,
        surface: Surface,
        bayerPattern: Int = stringToBayerPattern(frameData.bayerPattern)
    ): Boolean {
        if (initialized) {
            release()
        }

        rawData = frameData.rawData
        width = frameData.width
        height = frameData.height

        val wb = frameData.whiteBalance
        initialized = nativePhotoInitWithSurface(
            frameData.rawData,
            frameData.width,
            frameData.height,
            surface,
            bayerPattern,
            frameData.blackLevel,
            frameData.whiteLevel,
            if (wb.size >= 3) wb[0] else 1.0f,
            if (wb.size >= 3) wb[1] else 1.0f,
            if (wb.size >= 3) wb[2] else 1.0f
        )

        return initialized
    }

    fun release() {
        // Guarded by the flag, so calling release twice or before init does not reach the native
        // side.
        if (initialized) {
            nativePhotoRelease()
            initialized = false
            rawData = null
        }
    }

    fun render(): ByteArray? {
        if (!initialized) return null
        // Returns the native buffer as is; null also comes back when the native side yields none.
        return nativePhotoRender()
    }

    fun renderToSurface(): Boolean {
        if (!initialized) return false
        return nativePhotoRenderToSurface()
    }

    fun renderToBitmap(): Bitmap? {
        val rgbaData = render() ?: return null
        // Expects RGBA at 4 bytes per pixel: a 4000x3000 frame must give 48,000,000 bytes, and any
        // other length returns null.
        if (rgbaData.size != width * height * 4) return null

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val buffer = ByteBuffer.wrap(rgbaData)
        // ARGB_8888 stores bytes in R, G, B, A order in memory, so the RGBA buffer copies straight
        // across.
        bitmap.copyPixelsFromBuffer(buffer)
        return bitmap
    }

    fun setColorGrading(params: EditParameters) {
        if (!initialized) return

        // Highlight recovery goes out twice: as a boolean here and as 1.0 or 0.0 inside the
        // grading call.
        nativePhotoSetHighlightRecoveryEnabled(params.highlightRecovery)

        // Arguments are positional floats and must stay in the exact order of
        // nativePhotoSetColorGrading's parameters; a swap still compiles and sends values to the
        // wrong control.
        nativePhotoSetColorGrading(
            params.brightness,
            params.contrast,
            params.saturation,
            params.vibrance,
            params.temperature,
            params.tint,
            // Tone controls
            params.highlights,
            params.midtones,
            params.shadows,
            params.whites,
            params.blacks,
            // Highlight recovery passed as 1/0
            if (params.highlightRecovery) 1.0f else 0.0f,
            params.vignetteAmount,
            params.vignetteRadius,
            params.vignetteSoftness,
            params.gamma,
            // Split toning
            params.shadowsColor.red,
            params.shadowsColor.green,
            params.shadowsColor.blue,
            params.shadowsColor.intensity,
            params.midtonesColor.red,
            params.midtonesColor.green,
            params.midtonesColor.blue,
            params.midtonesColor.intensity,
            params.highlightsColor.red,
            params.highlightsColor.green,
            params.highlightsColor.blue,
            params.highlightsColor.intensity,
            // Advanced detail
            params.sharpenAmount,
            params.sharpenRadius,
            0.0f,  // denoiseStrength 固定为 0
            0.0f,  // denoiseDetail 固定为 0
            params.chromaDenoise,
            params.grainAmount,
            params.grainSize,
            params.caCorrection,
            params.dehazeStrength,
            params.localContrast,
            params.hotPixelFilter,
            params.toneMapStrength
        )
    }

    /**
     * Returns false without touching native code when not initialized; otherwise the native result
     * decides, with lutSize passed alongside the data as given.
     */
    fun uploadLut(lutData: FloatArray, lutSize: Int): Boolean {
        if (!initialized) return false
        return nativePhotoUploadLut(lutData, lutSize)
    }

    /**
     * This and the following setters drop calls made while not initialized instead of queuing
     * them, so edit state has to be sent after init to take effect.
     */
    fun clearLut() {
        if (initialized) {
            nativePhotoClearLut()
        }
    }

    fun setLutStrength(strength: Float) {
        if (initialized) {
            nativePhotoSetLutStrength(strength)
        }
    }

    fun uploadCurves(curveData: FloatArray): Boolean {
        if (!initialized) return false
        return nativePhotoUploadCurves(curveData)
    }

    fun clearCurves() {
        if (initialized) {
            nativePhotoClearCurves()
        }
    }

    fun setCurveMode(mode: Int) {
        if (initialized) {
            nativePhotoSetCurveMode(mode)
        }
    }

    fun setDenoiseQuality(quality: Int) {
        if (initialized) {
            nativePhotoSetDenoiseQuality(quality)
        }
    }

    fun setTonemapMode(mode: Int) {
        if (initialized) {
            nativePhotoSetTonemapMode(mode)
        }
    }

    /**
     * Unpacks a flat array of 1032 floats: red, green, blue and luma bins in blocks of 256, then
     * low and high clip values for R, G, B and luma.
     */
    fun computeHistogram(): HistogramData? {
        if (!initialized) return null
        val data = nativePhotoComputeHistogram() ?: return null
        // Any other length yields null; for example luma bins are indices 768 to 1023 and
        // clipHighL is index 1031.
        if (data.size != 256 * 4 + 8) return null
        return HistogramData(
            red = data.sliceArray(0 until 256),
            green = data.sliceArray(256 until 512),
            blue = data.sliceArray(512 until 768),
            luma = data.sliceArray(768 until 1024),
            clipLowR = data[1024],
            clipHighR = data[1025],
            clipLowG = data[1026],
            clipHighG = data[1027],
            clipLowB = data[1028],
            clipHighB = data[1029],
            clipLowL = data[1030],
            clipHighL = data[1031]
        )
    }

    /**
     * JNI entry points; names and parameter types must match the symbols exported by the loaded
     * library.
     */
    private external fun nativePhotoInit(
        rawData: ByteArray,
        width: Int,
        height: Int,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float
    ): Boolean

    private external fun nativePhotoInitWithSurface(
        rawData: ByteArray,
        width: Int,
        height: Int,
        surface: Surface,
        bayerPattern: Int,
        blackLevel: Int,
        whiteLevel: Int,
        wbR: Float,
        wbG: Float,
        wbB: Float
    ): Boolean

    private external fun nativePhotoRelease()
    private external fun nativePhotoRender(): ByteArray?
    private external fun nativePhotoRenderToSurface(): Boolean
    private external fun nativePhotoUploadLut(lutData: FloatArray, lutSize: Int): Boolean
    private external fun nativePhotoClearLut()
    private external fun nativePhotoSetLutStrength(strength: Float)
    private external fun nativePhotoUploadCurves(curveData: FloatArray): Boolean
    private external fun nativePhotoClearCurves()
    private external fun nativePhotoSetCurveMode(mode: Int)
    private external fun nativePhotoSetDenoiseQuality(quality: Int)
    private external fun nativePhotoSetTonemapMode(mode: Int)
    private external fun nativePhotoSetHighlightRecoveryEnabled(enabled: Boolean)

    private external fun nativePhotoComputeHistogram(): FloatArray?

    private external fun nativePhotoSetColorGrading(
        brightness: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        highlights: Float,
        midtones: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        highlightRecovery: Float,
        vignetteAmount: Float,
        vignetteRadius: Float,
        vignetteSoftness: Float,
        gamma: Float,
        shadowsR: Float,
        shadowsG: Float,
        shadowsB: Float,
        shadowsI: Float,
        midtonesR: Float,
        midtonesG: Float,
        midtonesB: Float,
        midtonesI: Float,
        highlightsR: Float,
        highlightsG: Float,
        highlightsB: Float,
        highlightsI: Float,
        sharpenAmount: Float,
        sharpenRadius: Float,
        denoiseStrength: Float,
        denoiseDetail: Float,
        denoiseChroma: Float,
        grainAmount: Float,
        grainSize: Float,
        caCorrection: Float,
        dehazeStrength: Float,
        localContrast: Float,
        hotPixelFilter: Float,
        toneMapStrength: Float
    )
}
