/*
 * Turns a one-argument file opener into a no-argument action by binding the callback given at
 * construction.
 */
package com.lanlavel.ui.screens

import android.net.Uri

/** invoke() OpenFileAction2 — delegates to openFileAndNavigate(callback). */
private class OpenFileAction2(private val openFileAndNavigate: (onFileSelected: (Uri, String) -> Unit) -> Unit, private val callback: (Uri, String) -> Unit) : () -> Unit {
    override fun invoke() {
        openFileAndNavigate(callback)
    }
}
