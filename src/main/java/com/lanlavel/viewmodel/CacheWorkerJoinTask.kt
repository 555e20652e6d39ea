/*
 * Suspends the caller until the given generation job completes or is cancelled.
 */
package com.lanlavel.viewmodel

import kotlinx.coroutines.Job

internal class CacheWorkerJoinTask(private val genJob: Job) {
    suspend fun run() {
        genJob.join()
    }
}
