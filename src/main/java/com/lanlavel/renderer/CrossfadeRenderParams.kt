package com.lanlavel.renderer

import com.lanlavel.edit.EditParameters

/**
 * Parameters for rendering a crossfade between clip A and clip B at a given progress.
 */
data class CrossfadeRenderParams(
    val clipAFd                : Int,
    val clipAEditParams        : EditParameters,

    val clipBFd                : Int,
    val clipBBayerPattern      : Int,
    val clipBBlackLevel        : Int,
    val clipBWhiteLevel        : Int,
    val clipBWbR               : Float,
    val clipBWbG               : Float,
    val clipBWbB               : Float,
    val clipBWidth             : Int,
    val clipBHeight            : Int,
    val clipBSourceFrame       : Int,
    val clipBEditParams        : EditParameters,

    val progress               : Float,
)
