/*
 * Outcome of an update check: up to date, a newer UpdateInfo, or an error message.
 */
package com.lanlavel

sealed class UpdateCheckResult {
    object UpToDate : UpdateCheckResult()
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
