package com.lanlavel.edit

/**
 * Holds parsed DCP profile metadata.
 */
data class DcpMetadata(
    val fileName: String,
    val profileName: String? = null,
    val deviceModel: String? = null,
    val hasDualIlluminant: Boolean = false,
    val hasHueSatMap: Boolean = false,
    val hasLookTable: Boolean = false,
    val hasToneCurve: Boolean = false,
    val illuminant1: Int = 21,  // Default: D65
    val illuminant2: Int = 17   // Default: Standard A
) {
    companion object {
        // Common words that indicate the end of device model name
        private val STOP_WORDS = setOf(
            "Front", "Rear", "Wide", "Ultrawide", "Telephoto", "Super",
            "Camera", "Adobe", "Standard", "Flat", "Portrait", "Landscape",
            "Neutral", "Profile", "Natural", "Vivid", "Monochrome", "BW",
            "B&W", "Creative", "Cinema", "Log", "HLG", "PQ", "HDR",
            "Linear", "Film"
        )
        
        /**
         * Extracts the device model from a DCP filename.
         * Looks for words before common descriptive terms.
         * Example: "Samsung Galaxy S24 Ultra Front Camera Landscape Standard" -> "Samsung Galaxy S24 Ultra"
         */
        fun extractDeviceModel(fileName: String?): String? {
            // Null, empty or whitespace-only names give null instead of an empty model.
            if (fileName == null || fileName.isBlank()) return null
            
            // Remove .dcp extension
            val baseName = fileName
                .removeSuffix(".dcp")
                .removeSuffix(".DCP")
            
            // Split by common separators (space, dash, underscore)
            val words = baseName.split(" ", "-", "_").filter { it.isNotBlank() }
            
            // Separators are rejoined with single spaces, so "Pixel_8-Pro Front" gives "Pixel 8
            // Pro".
            val modelWords = mutableListOf<String>()
            
            for (word in words) {
                // Stop at first descriptive word
                if (word in STOP_WORDS) {
                    // Matching is case-sensitive and stops at the first hit, so a later stop word
                    // never trims an earlier one.
                    break
                }
                modelWords.add(word)
            }
            
            // A name that starts with a stop word leaves no model words and returns null.
            return modelWords.joinToString(" ").takeIf { it.isNotBlank() }
        }
    }
}
