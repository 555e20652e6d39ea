/*
 * Lists the dynamic-range output choices, each pairing a short label with a description.
 */
package com.lanlavel.edit

/** HDR mode selector enum. */
enum class HdrMode(val label: String, val description: String) {
    SDR("SDR", "Standard Dynamic Range"),
    HDR_PQ("HDR PQ", "HDR with PQ surface (ST.2084)"),
    HDR_HLG("HDR HLG", "HDR with HLG surface (BT.2100)")
}
