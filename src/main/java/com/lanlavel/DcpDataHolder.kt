package com.lanlavel

import com.lanlavel.edit.DcpData
import com.lanlavel.edit.DcpIlluminantOverride

/**
 * Holds the currently loaded DCP data for use by the image editor.
 */
object DcpDataHolder {
    /**
     * Null means no DCP is loaded; hasDcp and both interpolation getters key off this field alone.
     */
    private var dcpData: DcpData? = null
    private var dcpFileName: String? = null
    /**
     * Temperature in Kelvin; set() and clear() both fall back to this same 5500 value.
     */
    private var whiteBalanceTemp: Float = 5500f  // Default daylight temperature
    
    /**
     * Store DCP data with optional white balance temperature.
     * 
     * @param data The parsed DCP data
     * @param fileName The original filename
     * @param wbTemp White balance temperature in Kelvin (default 5500K)
     */
    fun set(data: DcpData?, fileName: String?, wbTemp: Float = 5500f) {
        // Passing null data leaves hasDcp false even when a filename is stored.
        this.dcpData = data
        this.dcpFileName = fileName
        this.whiteBalanceTemp = wbTemp
    }
    
    /**
     * Update the white balance temperature used for DCP interpolation.
     */
    fun setWhiteBalanceTemp(temp: Float) {
        this.whiteBalanceTemp = temp
    }
    
    /**
     * Clear the loaded DCP.
     */
    fun clear() {
        this.dcpData = null
        this.dcpFileName = null
        this.whiteBalanceTemp = 5500f
    }
    
    /**
     * Check if a DCP is loaded.
     */
    fun hasDcp(): Boolean = dcpData != null
    
    /**
     * Get the currently loaded DCP data.
     */
    fun getDcpData(): DcpData? = dcpData
    
    /**
     * Get the filename of the loaded DCP.
     */
    fun getDcpFileName(): String? = dcpFileName
    
    /**
     * Get the white balance temperature used for DCP interpolation.
     */
    fun getWhiteBalanceTemp(): Float = whiteBalanceTemp
    
    /**
     * Get a color matrix interpolated at the current white balance temperature.
     * 
     * Selects the target color space of the matrix:
     * 1. If a HueSatMap or LookTable is present: Use ProPhoto matrix
     * 2. Otherwise: Use sRGB matrix
     * 
     * @param override Optional illuminant override. If null, uses value from EditParametersHolder.
     * @return color matrix, or null if no DCP is loaded
     */
    fun getInterpolatedMatrix(override: DcpIlluminantOverride? = null): FloatArray? {
        val dcp = dcpData ?: return null
        // An explicit override wins. Otherwise the edit parameters are read on every call, so a
        // changed override applies without calling set() again.
        val effectiveOverride = override ?: EditParametersHolder.getParameters().dcpIlluminantOverride
        
        // DCPs with HueSatMap/LookTable use the ProPhoto matrix.
        val needsProPhoto = dcp.hasHueSatMap() || dcp.hasLookTable()
        
        // The matrix target follows the tables: either table alone selects ProPhoto, and only a
        // DCP with neither gets sRGB.
        return if (needsProPhoto) {
            // DCP has HSV lookup tables - use ProPhoto matrix
            dcp.interpolateMatrixToProPhoto(whiteBalanceTemp, effectiveOverride)
        } else {
            // No HSV tables - use sRGB matrix
            dcp.interpolateMatrixToSrgb(whiteBalanceTemp, effectiveOverride)
        }
    }
    
    /**
     * Get a HueSatMap interpolated at the current white balance temperature.
     * 
     * @param override Optional illuminant override. If null, uses value from EditParametersHolder.
     * @return HueSatMap as flat FloatArray, or null if no DCP is loaded
     */
    fun getInterpolatedHueSatMap(override: DcpIlluminantOverride? = null): FloatArray? {
        val effectiveOverride = override ?: EditParametersHolder.getParameters().dcpIlluminantOverride
        // Yields null when no DCP is loaded, although the override is still resolved first.
        return dcpData?.interpolateHueSatMap(whiteBalanceTemp, effectiveOverride)
    }
}
