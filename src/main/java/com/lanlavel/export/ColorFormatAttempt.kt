package com.lanlavel.export

// Data class for color format attempts (helper for MediaCodecExporter)
data class ColorFormatAttempt(val format: Int, val desc: String)
