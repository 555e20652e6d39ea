package com.lanlavel

/**
 * Holds the currently loaded LUT data for use by the image editor.
 */
object LutDataHolder {
    private var lutData: FloatArray? = null
    /**
     * Edge length of the cube, e.g. 33. Zero means not loaded.
     */
    private var lutSize: Int = 0
    private var lutStrength: Float = 1.0f
    
    /**
     * Store LUT data with optional strength.
     * 
     * @param data The parsed LUT data (3D color cube)
     * @param size The LUT size (e.g., 33 for 33x33x33)
     * @param strength LUT application strength
     */
    fun set(data: FloatArray?, size: Int, strength: Float = 1.0f) {
        // Data and size are stored without cross-checking; hasLut() needs both non-null data and a
        // size above zero.
        lutData = data
        lutSize = size
        lutStrength = strength
    }
    
    /**
     * Clear the loaded LUT.
     */
    fun clear() {
        lutData = null
        lutSize = 0
        // Resets to full strength, so getLutStrength() reports 1.0 until the next set().
        lutStrength = 1.0f
    }
    
    /**
     * Check if a LUT is loaded.
     */
    fun hasLut(): Boolean = lutData != null && lutSize > 0
    
    /**
     * Get the currently loaded LUT data.
     */
    fun getLutData(): FloatArray? = lutData
    
    /**
     * Get the LUT size (e.g., 33 for 33x33x33).
     */
    fun getLutSize(): Int = lutSize
    
    /**
     * Get the LUT strength.
     */
    fun getLutStrength(): Float = lutStrength
}
