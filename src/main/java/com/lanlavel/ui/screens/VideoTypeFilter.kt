/*
 * Lists four video type filter choices, each with a fixed label.
 */
package com.lanlavel.ui.screens

enum class VideoTypeFilter(val label: String) {
    ALL("All"),
    VIDEO("Video"),
    BURST("Burst"),
    TIMELAPSE("Timelapse")
}
