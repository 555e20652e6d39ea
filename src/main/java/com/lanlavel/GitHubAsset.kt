package com.lanlavel

import com.google.gson.annotations.SerializedName

// Data classes for GitHub API response
internal data class GitHubAsset(
    @SerializedName("browser_download_url") val browserDownloadUrl: String,
    @SerializedName("name") val name: String
)
