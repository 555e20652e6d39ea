/*
 * Tracks a single named GPU owner behind a coroutine mutex, so acquire, release and forced release
 * run one at a time, and their pauses hold back the other calls.
 */
package com.lanlavel.renderer

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GpuOwnership {
    private val mutex = Mutex()
    private var currentOwner: String? = null

    suspend fun acquire(owner: String) {
        mutex.withLock {
            if (currentOwner != null && currentOwner != owner) {
                // A different owner takes over only after a 300 ms pause, which happens while the
                // lock is held.
                delay(300)
            }
            currentOwner = owner
        }
    }

    suspend fun release(owner: String) {
        mutex.withLock {
            // Releasing under a name that is not the current owner leaves the claim in place.
            if (currentOwner == owner) {
                currentOwner = null
            }
        }
    }

    suspend fun forceReleaseAndWait() {
        mutex.withLock {
            currentOwner = null
            delay(200)
        }
    }
}
