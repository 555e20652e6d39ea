/*
 * Tracks a shader binary cache under filesDir/shaders and, when it is incomplete, precompiles the
 * playback and edit shaders on one background thread. initialize must run first: it creates the
 * directory, checks the two .bin files and the marker, and sets the state to Idle or Done.
 * startCompilationIfNeeded then launches the worker, which calls
 * GpuRenderer.nativePrecompileShader twice and posts each later state change to the main looper.
 * awaitPrecompilation blocks on that worker and clearCache removes the binaries.
 */
package com.lanlavel.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shader 预编译缓存管理器
 *
 * 检查磁盘上的 Shader 二进制缓存，需要时在后台预编译播放和编辑 Shader。
 */
object ShaderCacheManager {

    private const val TAG = "ShaderCacheManager"

    private val _compilationState = MutableStateFlow<ShaderCompilationState>(ShaderCompilationState.Idle)
    val compilationState: StateFlow<ShaderCompilationState> = _compilationState.asStateFlow()

    /** 缓存目录路径 */
    private var cachePath: String? = null

    /** 是否需要重新编译 */
    private var _needsCompilation = false
    /**
     * Comes from the .bin files only, while isFirstTimeSetup comes from the marker, so the two can
     * disagree, for example after clearCache.
     */
    val needsCompilation: Boolean get() = _needsCompilation

    /** 是否是首次启动（尚无完成标记文件） */
    private var _isFirstTimeSetup = false
    val isFirstTimeSetup: Boolean get() = _isFirstTimeSetup

    /** 预编译线程 */
    private var precompileThread: Thread? = null
    /**
     * Never reset in this object, so compilation starts at most once per process, even after an
     * Error.
     */
    private var compilationStarted = false

    /**
     * 初始化 Shader 缓存管理器
     *
     * 不启动预编译，只做文件检查和目录准备。
     * 调用 [startCompilationIfNeeded] 启动预热。
     *
     * @param context Context
     */
    fun initialize(context: Context) {
        if (cachePath != null) return  // 已初始化，幂等

        // 缓存目录: filesDir/shaders/
        val cacheDir = File(context.filesDir, "shaders")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        cachePath = cacheDir.absolutePath

        // 判断是否需要编译
        val hasMarker = File(cacheDir, ".shader_compiled_marker").exists()
        _isFirstTimeSetup = !hasMarker
        _needsCompilation = !isCacheValid(cacheDir)

        if (_needsCompilation) {
            // 停留在 Idle，等待 startCompilationIfNeeded() 触发
            _compilationState.value = ShaderCompilationState.Idle
        } else {
            // 缓存已有效，直接完成
            _compilationState.value = ShaderCompilationState.Done
            preloadNativeLibrary()
        }
    }

    /**
     * 需要编译且尚未启动时，在后台启动 Shader 预编译（只启动一次）
     */
    fun startCompilationIfNeeded() {
        if (_needsCompilation && !compilationStarted) {
            compilationStarted = true
            precompileInBackground()
        }
    }

    /**
     * 启动一个最低优先级的 NativeLibPreload 线程
     */
    private fun preloadNativeLibrary() {
        thread(name = "NativeLibPreload", priority = Thread.MIN_PRIORITY) {
        }
    }

    /**
     * 检查缓存是否有效
     */
    private fun isCacheValid(cacheDir: File): Boolean {
        // Valid only when both binaries exist and are non-empty; the marker file plays no part.
        val playbackFile = File(cacheDir, "playback_shader.bin")
        val editFile = File(cacheDir, "edit_shader.bin")
        return playbackFile.exists() && playbackFile.length() > 0 &&
               editFile.exists() && editFile.length() > 0
    }

    /**
     * 后台预编译 Shader
     */
    private fun precompileInBackground() {
        // Returns without starting a thread if initialize has not set a path.
        val path = cachePath ?: return

        // Set on the calling thread before the worker starts, so observers see progress at once.
        _compilationState.value = ShaderCompilationState.CompilingPlayback

        precompileThread = thread(name = "ShaderPrecompile") {
            try {
                // 预编译播放 Shader，确保显示时间 >= 800ms
                val startTime = System.currentTimeMillis()
                // Mode 0 is the playback shader and 1 the edit shader; each stage is held to at
                // least 800 ms, so a 300 ms compile sleeps 500 ms and a 1200 ms one not at all.
                val playbackSuccess = GpuRenderer.nativePrecompileShader(path, 0)
                val playbackElapsed = System.currentTimeMillis() - startTime
                val remainingTime = 800L - playbackElapsed
                if (remainingTime > 0) Thread.sleep(remainingTime)

                Handler(Looper.getMainLooper()).post {
                    _compilationState.value = ShaderCompilationState.CompilingEdit
                }

                Thread.sleep(400)

                // 预编译编辑 Shader，确保显示时间 >= 800ms
                val editStartTime = System.currentTimeMillis()
                val editSuccess = GpuRenderer.nativePrecompileShader(path, 1)
                val editElapsed = System.currentTimeMillis() - editStartTime
                val editRemainingTime = 800L - editElapsed
                if (editRemainingTime > 0) Thread.sleep(editRemainingTime)

                // Done requires both results; the marker is written only then, and a failure to
                // create it is just logged with the state left at Done.
                Handler(Looper.getMainLooper()).post {
                    if (playbackSuccess && editSuccess) {
                        _compilationState.value = ShaderCompilationState.Done
                        _needsCompilation = false
                        // 写入完成标记文件
                        try {
                            File(path, ".shader_compiled_marker").createNewFile()
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to create marker file", e)
                        }
                    } else {
                        _compilationState.value = ShaderCompilationState.Error("Shader compilation failed")
                        Log.w(TAG, "Shader precompilation failed")
                    }
                }
            } catch (e: Exception) {
                // Exceptions from compilation or an interrupted sleep end in Error, with a fixed
                // text when the message is null.
                Log.e(TAG, "Shader precompilation error", e)
                Handler(Looper.getMainLooper()).post {
                    _compilationState.value = ShaderCompilationState.Error(e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * 同步等待预编译完成
     *
     * 阻塞调用，直到预编译完成或超时
     *
     * @param timeoutMs 超时时间
     */
    fun awaitPrecompilation(timeoutMs: Long = 5000) {
        // Returns at once if no worker was started or it has finished, and gives no sign of a
        // timeout. State changes are posted to the main looper, so the flow may lag after this
        // returns, most of all when called on the main thread.
        val thread = precompileThread
        if (thread != null && thread.isAlive) {
            try {
                thread.join(timeoutMs)
            } catch (e: InterruptedException) {
                Log.w(TAG, "Precompilation wait interrupted")
            }
        }
    }

    /**
     * 获取缓存目录路径
     */
    fun getCachePath(): String? = cachePath

    /**
     * 清除所有缓存
     *
     * 删除缓存目录下所有 .bin 文件
     *
     * @return 删除的文件数量
     */
    fun clearCache(): Int {
        // Deletes only .bin files; the marker stays and needsCompilation is not changed, so in a
        // new process initialize reports needsCompilation true but isFirstTimeSetup false.
        val path = cachePath ?: return 0

        val cacheDir = File(path)
        if (!cacheDir.exists()) return 0

        var deletedCount = 0
        cacheDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name.endsWith(".bin")) {
                if (file.delete()) {
                    deletedCount++
                }
            }
        }

        return deletedCount
    }
}
