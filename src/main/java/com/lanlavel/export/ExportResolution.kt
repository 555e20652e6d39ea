package com.lanlavel.export

/**
 * Resolution options for MP4 video export.
 */
sealed class ExportResolution {
    abstract val width: Int
    abstract val height: Int
    abstract val displayName: String

    /**
     * Use the original resolution from the source files.
     */
    data class Original(
        override val width: Int,
        override val height: Int
    ) : ExportResolution() {
        /**
         * The label is fixed at construction from the given width and height.
         */
        override val displayName: String = "Original (${width}x${height})"
    }

    /**
     * Named preset resolution.
     */
    data class Preset(
        override val width: Int,
        override val height: Int,
        override val displayName: String
    ) : ExportResolution()

    /**
     * Custom resolution specified by user.
     */
    data class Custom(
        override val width: Int,
        override val height: Int
    ) : ExportResolution() {
        override val displayName: String = "Custom (${width}x${height})"
    }

    /**
     * The presets getter builds a new list on each access, ordered largest first.
     */
    companion object {
        val PRESET_4K = Preset(3840, 2160, "4K UHD")
        val PRESET_1080P = Preset(1920, 1080, "1080p")
        val PRESET_720P = Preset(1280, 720, "720p")

        /**
         * Get all available preset options.
         */
        val presets: List<Preset>
            get() = listOf(
                PRESET_4K,
                PRESET_1080P,
                PRESET_720P
            )

        /**
         * Calculate scale dimensions that preserve aspect ratio while fitting within
         * the target resolution.
         */
        fun scaleToFit(
            sourceWidth: Int,
            sourceHeight: Int,
            targetWidth: Int,
            targetHeight: Int
        ): Pair<Int, Int> {
            // Taking the smaller ratio keeps both sides inside the target. For 1920x1080 into
            // 1280x1280 the ratios are 0.667 and 1.185, so the scale is 0.667 and the result is
            // 1280x720.
            val widthRatio = targetWidth.toFloat() / sourceWidth
            val heightRatio = targetHeight.toFloat() / sourceHeight
            val scale = minOf(widthRatio, heightRatio)

            // Truncating and then rounding down to even can only shrink the result, so it never
            // exceeds the target.
            val newWidth = (sourceWidth * scale).toInt()
            val newHeight = (sourceHeight * scale).toInt()

            // Ensure dimensions are even (required by some video encoders)
            return (newWidth / 2 * 2) to (newHeight / 2 * 2)
        }
    }
}
