package com.lanlavel.edit

/** A LUT entry from the repo. */
data class LutRepoEntry(
    val fileName: String
)
