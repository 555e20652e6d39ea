/*
 * There are four export quality tiers, each bundling H.264 and HEVC CRF values, a ProRes profile
 * and an APV profile with bitrate, plus display labels.
 */
package com.lanlavel.export

enum class QualityPreset(
    val displayName: String,
    val h264Crf: Int,
    val hevcCrf: Int,
    val proresProfile: Int,
    val proresDisplayName: String,
    val apvProfile: Int,          // 33 = 4:2:2 10-bit
    val apvBitrateMbps: Int,
    val apvDisplayName: String
) {
    /**
     * The proresProfile values 0 to 3 match ProResEncoder's PROFILE_PROXY through PROFILE_HQ, and
     * higher tiers use lower CRF values.
     */
    DRAFT(       "Draft",    28, 32, 0,  "Proxy", 33,  400, "422-10 @ 400 Mbps"),
    STANDARD(    "Standard", 23, 26, 1,  "LT",    33,  550, "422-10 @ 550 Mbps"),
    HIGH(        "High",     18, 22, 2,  "422",   33,  700, "422-10 @ 700 Mbps"),
    MAXIMUM(     "Maximum",  15, 18, 3,  "422 HQ",33, 1000, "422-10 @ 1000 Mbps")
}
