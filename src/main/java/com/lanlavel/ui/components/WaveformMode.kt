/*
 * Picks the waveform display mode: RGB, luma or parade.
 */
package com.lanlavel.ui.components

enum class WaveformMode {
  RGB,
  LUMA,
  PARADE
}
