/*
 * Turns a one-argument file opener into a no-argument action by binding the selection callback
 * given at construction.
 */
package com.lanlavel.ui.screens

import android.net.Uri

/** invoke() OpenFileAction1 — delegates to openFileAndNavigate(onFileSelected). */
private class OpenFileAction1(private val openFileAndNavigate: (onFileSelected: (Uri, String) -> Unit) -> Unit, private val onFileSelected: (Uri, String) -> Unit) : () -> Unit {
    override fun invoke() {
        openFileAndNavigate(onFileSelected)
    }
}
