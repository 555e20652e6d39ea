package com.lanlavel.edit

/** One point of a tone curve, both coordinates in 0..1. */
data class CurvePoint(val x: Float, val y: Float)
