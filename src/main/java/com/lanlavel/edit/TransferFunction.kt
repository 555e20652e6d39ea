package com.lanlavel.edit

/** Output transfer function; its ordinal goes to the renderers' setTransferFunction. */
enum class TransferFunction {
    SRGB,
    BT709,
    PQ,
    HLG
}
