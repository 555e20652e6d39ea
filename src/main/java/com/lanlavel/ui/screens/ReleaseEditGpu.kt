/*
 * Releases the GPU through GpuOwnership under the "Edit" owner name.
 */
package com.lanlavel.ui.screens

import com.lanlavel.renderer.GpuOwnership

suspend fun releaseEditGpu() {
    GpuOwnership.release("Edit")
}
