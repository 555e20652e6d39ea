package com.lanlavel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.lanlavel.cache.EditorPreviewCache
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.renderer.ShaderCacheManager
import com.lanlavel.storage.StorageStateManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Every initializer runs before setContent, so MainScreen finds them ready on its first
        // composition.
        super.onCreate(savedInstanceState)
        // Initialize PreferencesManager for persistent settings
        PreferencesManager.init(this)
        // Finished exports from earlier runs come back into the queue's history
        ExportQueueManager.loadPersistedHistory()
        // Initialize DCP repository
        DcpLutRepository.initialize(this)
        // Initialize storage state manager
        StorageStateManager.initialize(this)
        // Thumbnails and clip metadata are cached under the app's cache folder
        ThumbnailCache.init(this)
        // Clear image caches on startup
        EditorPreviewCache(this).clearAllCaches()
        // Initialize shader cache manager
        ShaderCacheManager.initialize(this)
        enableEdgeToEdge()
        // Content draws behind the system bars, so the UI must apply the insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            LanlaVelTheme {
                MainScreen()
            }
        }
    }
}
