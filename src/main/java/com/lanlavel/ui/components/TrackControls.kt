/*
 * Holds per-track mute, solo and lock flags, all off by default.
 */
package com.lanlavel.ui.components

data class TrackControls(
  val muted: Boolean = false,
  val solo: Boolean = false,
  val locked: Boolean = false
)
