/*
 * On leaving composition, empties the given editor preview cache, calls cacheClose on a new
 * NativeDecoder and logs it.
 */
package com.lanlavel.ui.screens

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.lanlavel.cache.EditorPreviewCache
import com.lanlavel.decoder.NativeDecoder

@Composable
internal fun PreviewCacheDisposeEffect(previewCache: EditorPreviewCache) {
    DisposableEffect(Unit) {
        onDispose {
            previewCache.clearCache()
            // Runs after clearCache, on a fresh decoder instance.
            NativeDecoder().cacheClose()
            Log.i("EditScreen", "Cleared preview cache on dispose")
        }
    }
}
