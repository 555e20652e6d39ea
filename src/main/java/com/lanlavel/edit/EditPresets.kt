package com.lanlavel.edit

/** Predefined edit parameter presets. */
object EditPresets {
    /**
     * Fields not named keep their EditParameters defaults, so each preset changes only the values
     * listed. A colour grade's tint is written as RGB offsets from a hue wheel: for hue h,
     * saturation s and luminance l, channel k (R, G, B) is l + s * cos(2π(h - k/3)).
     */
    val CINEMATIC = EditParameters(
        contrast = 0.15f,
        highlights = -0.1f,
        whites = -0.05f,
        temperature = -0.15f,
        sharpenAmount = 0.1f,
        shadowsColor = ColorGrade(
            red = 0.1f, green = 0.1f, blue = 0.1f,
            intensity = 0.3f
        ),
        highlightsColor = ColorGrade(
            red = 0.019f, green = -0.004f, blue = -0.015f,
            intensity = 0.2f
        ),
        vignetteAmount = 0.3f
    )

    val VINTAGE = EditParameters(
        contrast = 0.1f,
        highlights = -0.2f,
        whites = 0.1f,
        dehazeStrength = 0.1f,
        shadowsColor = ColorGrade(
            red = 0.04f, green = 0.005f, blue = -0.046f,
            intensity = 0.4f
        ),
        highlightsColor = ColorGrade(
            red = -0.006f, green = -0.051f, blue = -0.093f,
            intensity = 0.3f
        ),
        grainAmount = 0.15f
    )

    val VIBRANT = EditParameters(
        brightness = 0.05f,
        contrast = 0.1f,
        highlights = 0.3f,
    )

    val MUTED = EditParameters(
        contrast = -0.1f,
        highlights = -0.3f,
        dehazeStrength = 0.15f
    )

    val BLACK_AND_WHITE = EditParameters(
        contrast = 0.2f,
        saturation = -1f
    )

    val COOL_TONE = EditParameters(
        whites = -0.2f,
        blacks = -0.05f,
        temperature = -0.2f,
        shadowsColor = ColorGrade(
            red = 0.069f, green = 0.14f, blue = 0.241f,
            intensity = 0.3f
        )
    )

    val WARM_TONE = EditParameters(
        whites = 0.2f,
        blacks = 0.05f,
        temperature = 0.2f,
        shadowsColor = ColorGrade(
            red = 0.081f, green = 0.01f, blue = -0.091f,
            intensity = 0.2f
        )
    )

    val HIGH_CONTRAST = EditParameters(
        contrast = 0.4f,
        localContrast = 0.1f,
        dehazeStrength = -0.1f
    )

    /** Filmic tone mapping preset for Rec.709 output. */
    val LOG_TO_REC709 = EditParameters(
        contrast = 0.2f,
        highlights = 0.15f,
        toneMapMethod = ToneMapMethod.FILMIC,
    )

    /**
     * Pairs each display name with its preset, in a fixed order. A preset defined above but not
     * added here is absent from this list.
     */
    val ALL_PRESETS = listOf(
        "Cinematic" to CINEMATIC,
        "Vintage" to VINTAGE,
        "Vibrant" to VIBRANT,
        "Muted" to MUTED,
        "B&W" to BLACK_AND_WHITE,
        "Cool" to COOL_TONE,
        "Warm" to WARM_TONE,
        "High Contrast" to HIGH_CONTRAST,
        "Log to Rec.709" to LOG_TO_REC709
    )
}
