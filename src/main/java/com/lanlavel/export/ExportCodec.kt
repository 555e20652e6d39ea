package com.lanlavel.export

/**
 * Video codec of an export. H.264 and HEVC go through the hardware encoder (MediaCodecExporter),
 * ProRes through ProResEncoder and APV through a hardware APV encoder when the device has one.
 * [fileExtension] has no leading dot; [mimeType] is the MediaCodec type (null for ProRes, which
 * MediaCodec does not encode).
 */
enum class ExportCodec(val displayName: String, val fileExtension: String, val mimeType: String?) {
    H264("H.264", "mp4", "video/avc"),
    HEVC_8BIT("HEVC 8-bit", "mp4", "video/hevc"),
    HEVC_10BIT("HEVC 10-bit", "mp4", "video/hevc"),
    PRORES("ProRes", "mov", null),
    APV("APV", "mp4", "video/apv")
}
