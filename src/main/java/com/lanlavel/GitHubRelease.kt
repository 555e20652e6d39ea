package com.lanlavel

import com.google.gson.annotations.SerializedName

// Data classes for GitHub API response
internal data class GitHubRelease(
    @SerializedName("tag_name") val tagName: String,
    @SerializedName("body") val body: String?,
    @SerializedName("assets") val assets: List<GitHubAsset>
)
