/*
 * Three display sizes for the waveform, from small to large.
 */
package com.lanlavel.ui.components

enum class WaveformSize {
  SMALL,
  MEDIUM,
  LARGE
}
