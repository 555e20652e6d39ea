package com.lanlavel.photo

import android.net.Uri

/** A still raw photo (a DNG) opened for editing. */
data class PhotoFile(val uri: Uri, val name: String)
