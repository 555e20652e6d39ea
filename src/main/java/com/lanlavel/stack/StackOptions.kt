package com.lanlavel.stack

/**
 * Options for burst stacking
 */
data class StackOptions(
    val placeholder: Int = 0
)
