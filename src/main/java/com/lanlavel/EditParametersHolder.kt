package com.lanlavel

import com.lanlavel.edit.EditParameters

/**
 * Holds the current edit parameters for image editing.
 */
object EditParametersHolder {
    /**
     * Never null: it starts at DEFAULT and returns there on clear.
     */
    private var currentParams: EditParameters = EditParameters.DEFAULT
    
    fun set(params: EditParameters) {
        currentParams = params
    }
    
    fun getParameters(): EditParameters = currentParams
    
    fun clear() {
        currentParams = EditParameters.DEFAULT
    }
    
    /**
     * Check if there are any active edits.
     */
    fun hasEdits(): Boolean = !currentParams.isDefault()
}
