package com.lanlavel.export

import android.media.MediaFormat

// Data class for multiple fallback attempts
data class FallbackAttempt(val desc: String, val format: MediaFormat)
