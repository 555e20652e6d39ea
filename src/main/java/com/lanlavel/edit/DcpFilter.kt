/*
 * Three list filter choices, each carrying its display label.
 */
package com.lanlavel.edit

enum class DcpFilter(val label: String) {
    ALL("All"),
    DEVICE_COMPATIBLE("Device"),
    DUAL_ILLUMINANT("Dual Illuminant")
}
