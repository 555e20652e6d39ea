package com.lanlavel.edit

/** Predefined edit parameter presets. */
object EditPresets {
    /**
     * Fields not named keep their EditParameters defaults, so each preset changes only the values
     * listed.
     */
    val CINEMATIC = EditParameters(
        contrast = 0.15f,
        highlights = -0.1f,
        whites = -0.05f,
        temperature = -0.15f,
        texture = 0.1f,
        shadowGrade = ColorGrade(
            luminance = 0.1f,
            blend = 0.3f
        ),
        highlightGrade = ColorGrade(
            hue = 0.05f,
            saturation = 0.02f,
            blend = 0.2f
        ),
        vignette = 0.3f
    )

    val VINTAGE = EditParameters(
        contrast = 0.1f,
        highlights = -0.2f,
        whites = 0.1f,
        dehaze = 0.1f,
        shadowGrade = ColorGrade(
            hue = 0.1f,
            saturation = 0.05f,
            blend = 0.4f
        ),
        highlightGrade = ColorGrade(
            hue = 0.08f,
            saturation = 0.05f,
            luminance = -0.05f,
            blend = 0.3f
        ),
        grain = 0.15f
    )

    val VIBRANT = EditParameters(
        exposure = 0.05f,
        contrast = 0.1f,
        highlights = 0.3f,
    )

    val MUTED = EditParameters(
        contrast = -0.1f,
        highlights = -0.3f,
        dehaze = 0.15f
    )

    val BLACK_AND_WHITE = EditParameters(
        contrast = 0.2f,
        highlights = -1f
    )

    val COOL_TONE = EditParameters(
        whites = -0.2f,
        blacks = -0.05f,
        shadowGrade = ColorGrade(
            luminance = 0.15f,
            blend = 0.3f
        )
    )

    val WARM_TONE = EditParameters(
        whites = 0.2f,
        blacks = 0.05f,
        shadowGrade = ColorGrade(
            hue = 0.1f,
            blend = 0.2f
        )
    )

    val HIGH_CONTRAST = EditParameters(
        contrast = 0.4f,
        clarity = 0.1f,
        dehaze = -0.1f
    )

    /** Filmic tone mapping preset for Rec.709 output. */
    val LOG_TO_REC709 = EditParameters(
        contrast = 0.2f,
        highlights = 0.15f,
        tonemapMethod = ToneMapMethod.FILMIC,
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
