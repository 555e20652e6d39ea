package com.lanlavel

import android.content.Context
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for a newer app version: reads the latest release from the release feed (a GitHub-style
 * "latest release" JSON, see [GitHubRelease]) whose address is the setting
 * [PreferencesManager.getUpdateFeedUrl], and compares its tag with [BuildConfig.VERSION_NAME].
 */
object AppUpdater {
    private const val TIMEOUT_MS = 10_000

    suspend fun checkForUpdate(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        PreferencesManager.init(context)
        val feedUrl = PreferencesManager.getUpdateFeedUrl()
            ?: return@withContext UpdateCheckResult.Error("No update feed set")
        try {
            val connection = URL(feedUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            try {
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    return@withContext UpdateCheckResult.Error("Update check failed: HTTP $code")
                }
                val release = connection.inputStream.bufferedReader().use {
                    Gson().fromJson(it, GitHubRelease::class.java)
                }
                toResult(release)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            UpdateCheckResult.Error("Update check failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** An .apk asset is the download when there is one, else the first asset. */
    private fun toResult(release: GitHubRelease): UpdateCheckResult {
        val latest = release.tagName.trim().removePrefix("v").removePrefix("V")
        if (compareVersions(latest, BuildConfig.VERSION_NAME) <= 0) return UpdateCheckResult.UpToDate
        val asset = release.assets.firstOrNull { it.name.endsWith(".apk", ignoreCase = true) }
            ?: release.assets.firstOrNull()
        return UpdateCheckResult.UpdateAvailable(
            UpdateInfo(
                version = latest,
                downloadUrl = asset?.browserDownloadUrl ?: "",
                releaseNotes = release.body ?: ""
            )
        )
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.9.4; a missing
     * part counts as 0 and a part's trailing non-digits (1.9.4-beta) are ignored.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
