/*
 * Keeps the app's user settings in one private SharedPreferences file and mirrors most of them in
 * StateFlows that screens can observe. Until init runs, prefs is null. Every prefs?. call then
 * does nothing, reads return their defaults, and setters still update the in-memory flows. init
 * loads each stored value into its flow once. After that, each flow-backed setter writes the flow
 * first and then its key. Gallery folder, export history, onboarding, export settings and the
 * update feed have no flow and are read from storage on each call. Lists and sets are stored as
 * JSON array strings.
 */
package com.lanlavel

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages persistent preferences using SharedPreferences.
 */
object PreferencesManager {
    
    /**
     * Name of the single file that holds every key below; changing it would make init open a
     * different, empty file.
     */
    private const val PREFS_NAME = "lanlavel_prefs"
    
    // Keys
    private const val KEY_VIEW_MODE = "view_mode"
    /**
     * View mode, sort by, sort order and theme are stored as lowercase tokens, not enum names, so
     * loadAllPreferences and the setters must use the same spellings.
     */
    private const val KEY_SORT_BY = "sort_by"
    private const val KEY_SORT_ORDER = "sort_order"
    private const val KEY_GRID_COLUMNS = "grid_columns"
    private const val KEY_STATS_OVERLAY_ENABLED = "stats_overlay_enabled"
    private const val KEY_THEME = "theme"
    private const val KEY_ACCENT_COLOR = "accent_color"
    /**
     * Favorites, recent videos, export history and MCRAW repositories are stored as JSON array
     * strings, not native string sets.
     */
    private const val KEY_FAVORITE_VIDEOS = "favorite_videos"
    private const val KEY_RECENT_VIDEOS = "recent_videos"
    private const val KEY_EXPORT_HISTORY = "export_history"
    private const val KEY_LAST_EXPORT_SETTINGS = "last_export_settings"
    private const val KEY_HAS_SEEN_ONBOARDING = "has_seen_onboarding"
    private const val KEY_GALLERY_FOLDER_URI = "gallery_folder_uri"
    private const val KEY_GALLERY_FOLDER_NAME = "gallery_folder_name"
    /**
     * Bitrate and output FPS are stored as floats, photo quality as an int, and the rest of this
     * group as strings.
     */
    private const val KEY_EXPORT_CODEC = "export_codec"
    private const val KEY_EXPORT_RESOLUTION = "export_resolution"
    private const val KEY_EXPORT_BITRATE = "export_bitrate"
    private const val KEY_EXPORT_QUALITY = "export_quality"
    private const val KEY_EXPORT_OUTPUT_FPS = "export_output_fps"
    private const val KEY_PHOTO_FORMAT = "photo_format"
    private const val KEY_PHOTO_QUALITY = "photo_quality"
    private const val KEY_VIDEO_EXPORT_PATH = "video_export_path"
    private const val KEY_PHOTO_EXPORT_PATH = "photo_export_path"
    /**
     * Unlike the view and theme keys, the DCP filter is stored as the enum constant's name.
     */
    private const val KEY_DCP_SELECTED_DEVICE = "dcp_selected_device"
    private const val KEY_DCP_FILTER = "dcp_filter"
    private const val KEY_DCP_REPO_ENABLED = "dcp_repo_enabled"
    private const val KEY_LUT_REPO_ENABLED = "lut_repo_enabled"
    private const val KEY_MCRAW_REPOSITORIES = "mcraw_repositories"
    private const val KEY_MCRAW_DEFAULT_REPOSITORY_URI = "mcraw_default_repository_uri"
    private const val KEY_UPDATE_FEED_URL = "update_feed_url"
    
    // Limits
    private const val MAX_HISTORY_ITEMS = 50
    /**
     * saveJob keeps the newest 50 jobs and addRecentVideo the newest 10 URIs; the write that
     * passes the cap drops the oldest entries.
     */
    private const val MAX_RECENT_VIDEOS = 10
    
    /**
     * No enum is stored by ordinal, so reordering constants is harmless. Renaming a DcpFilterMode
     * constant, though, would make an already stored value fall back to ALL on load.
     */
    enum class ViewMode { GRID, LIST }
    enum class SortBy { NAME, DATE, SIZE, DURATION }
    enum class SortOrder { ASCENDING, DESCENDING }
    enum class ThemeMode { SYSTEM, LIGHT, DARK }
    enum class DcpFilterMode { ALL, DEVICE, DUAL_ILLUMINANT }
    
    /**
     * Null until init. All storage access goes through prefs?., so calls made before init silently
     * skip storage.
     */
    private var prefs: SharedPreferences? = null
    
    // State flows
    private val _viewMode = MutableStateFlow(ViewMode.GRID)
    /**
     * Each private MutableStateFlow is written only inside this object; callers get the read-only
     * asStateFlow view. Every initial value equals the fallback loadAllPreferences uses, so
     * observers see the same value before and after init when nothing is stored.
     */
    val viewMode: StateFlow<ViewMode> = _viewMode.asStateFlow()
    
    private val _sortBy = MutableStateFlow(SortBy.NAME)
    val sortBy: StateFlow<SortBy> = _sortBy.asStateFlow()
    
    private val _sortOrder = MutableStateFlow(SortOrder.ASCENDING)
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()
    
    /**
     * setGridColumns clamps to 2..4, but loadAllPreferences takes the stored int as is.
     */
    private val _gridColumns = MutableStateFlow(2)
    val gridColumns: StateFlow<Int> = _gridColumns.asStateFlow()
    
    private val _theme = MutableStateFlow(ThemeMode.SYSTEM)
    val theme: StateFlow<ThemeMode> = _theme.asStateFlow()
    
    /**
     * Null means no accent chosen; setAccentColor removes the key instead of storing null.
     */
    private val _accentColor = MutableStateFlow<String?>(null)
    val accentColor: StateFlow<String?> = _accentColor.asStateFlow()
    
    /**
     * Saved as a JSON array and rebuilt as a set on load, so duplicate strings in storage collapse
     * into one.
     */
    private val _favoriteVideos = MutableStateFlow<Set<String>>(emptySet())
    val favoriteVideos: StateFlow<Set<String>> = _favoriteVideos.asStateFlow()
    
    /**
     * Newest first, without duplicates, and at most MAX_RECENT_VIDEOS long, as maintained by
     * addRecentVideo.
     */
    private val _recentVideos = MutableStateFlow<List<String>>(emptyList())
    val recentVideos: StateFlow<List<String>> = _recentVideos.asStateFlow()
    
    private val _statsOverlayEnabled = MutableStateFlow(false)
    val statsOverlayEnabled: StateFlow<Boolean> = _statsOverlayEnabled.asStateFlow()
    
    /**
     * Held as a parsed Uri and stored as the Uri's string form.
     */
    private val _videoExportPath = MutableStateFlow<Uri?>(null)
    val videoExportPath: StateFlow<Uri?> = _videoExportPath.asStateFlow()
    
    private val _photoExportPath = MutableStateFlow<Uri?>(null)
    val photoExportPath: StateFlow<Uri?> = _photoExportPath.asStateFlow()
    
    private val _dcpSelectedDevice = MutableStateFlow<String?>(null)
    val dcpSelectedDevice: StateFlow<String?> = _dcpSelectedDevice.asStateFlow()
    
    private val _dcpFilter = MutableStateFlow(DcpFilterMode.ALL)
    val dcpFilter: StateFlow<DcpFilterMode> = _dcpFilter.asStateFlow()
    
    private val _dcpRepoEnabled = MutableStateFlow(false)
    val dcpRepoEnabled: StateFlow<Boolean> = _dcpRepoEnabled.asStateFlow()

    private val _lutRepoEnabled = MutableStateFlow(false)
    val lutRepoEnabled: StateFlow<Boolean> = _lutRepoEnabled.asStateFlow()

    /**
     * One registered folder. uri is the identity used for de-duplication, lookup and default
     * selection. name is a display label, replaced with "MCRAW Folder" when blank in
     * addMcrawRepository or empty on load.
     */
    data class McrawRepositoryEntry(
        val uri: String,
        val name: String
    )

    private val _mcrawRepositories = MutableStateFlow<List<McrawRepositoryEntry>>(emptyList())
    val mcrawRepositories: StateFlow<List<McrawRepositoryEntry>> = _mcrawRepositories.asStateFlow()

    /**
     * Holds either null or the uri string of an entry in _mcrawRepositories at load time.
     * loadAllPreferences drops a stored default that matches no entry.
     */
    private val _defaultMcrawRepositoryUri = MutableStateFlow<String?>(null)
    val defaultMcrawRepositoryUri: StateFlow<String?> = _defaultMcrawRepositoryUri.asStateFlow()

    /**
     * Initialize preferences. Later calls have no effect.
     */
    fun init(context: Context) {
        // The null check means the first Context wins. Later calls neither reopen the file nor
        // reload, so flows changed since then are not overwritten by stored values.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadAllPreferences()
        }
    }
    
    private fun loadAllPreferences() {
        // Runs only from init. Each enum is matched against its stored token with an else branch,
        // so a missing or unknown value falls back to the default instead of throwing. For
        // example, a stored sort_by of "rating" yields NAME.
        prefs?.let { p ->
            // View mode
            _viewMode.value = when (p.getString(KEY_VIEW_MODE, "grid")) {
                "list" -> ViewMode.LIST
                else -> ViewMode.GRID
            }
            
            // Sort by
            _sortBy.value = when (p.getString(KEY_SORT_BY, "name")) {
                "date" -> SortBy.DATE
                "size" -> SortBy.SIZE
                "duration" -> SortBy.DURATION
                else -> SortBy.NAME
            }
            
            // Sort order
            _sortOrder.value = when (p.getString(KEY_SORT_ORDER, "asc")) {
                "desc" -> SortOrder.DESCENDING
                else -> SortOrder.ASCENDING
            }
            
            // Grid columns
            _gridColumns.value = p.getInt(KEY_GRID_COLUMNS, 2)
            
            // Theme
            _theme.value = when (p.getString(KEY_THEME, "system")) {
                "light" -> ThemeMode.LIGHT
                "dark" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
            
            // Accent color
            _accentColor.value = p.getString(KEY_ACCENT_COLOR, null)
            
            // Favorites
            val favoritesJson = p.getString(KEY_FAVORITE_VIDEOS, null)
            // With the key absent, the flow keeps its initial empty set. A stored string that does
            // not parse as a JSON array is caught and also yields an empty set.
            if (favoritesJson != null) {
                try {
                    val array = JSONArray(favoritesJson)
                    val favorites = mutableSetOf<String>()
                    for (i in 0 until array.length()) {
                        favorites.add(array.getString(i))
                    }
                    _favoriteVideos.value = favorites
                } catch (e: Exception) {
                    _favoriteVideos.value = emptySet()
                }
            }
            
            // Recent videos
            val recentJson = p.getString(KEY_RECENT_VIDEOS, null)
            // Order from storage is kept as is; the list is not re-trimmed to MAX_RECENT_VIDEOS
            // here.
            if (recentJson != null) {
                try {
                    val array = JSONArray(recentJson)
                    val recent = mutableListOf<String>()
                    for (i in 0 until array.length()) {
                        recent.add(array.getString(i))
                    }
                    _recentVideos.value = recent
                } catch (e: Exception) {
                    _recentVideos.value = emptyList()
                }
            }
            
            // Stats overlay
            _statsOverlayEnabled.value = p.getBoolean(KEY_STATS_OVERLAY_ENABLED, false)
            
            // Export paths
            p.getString(KEY_VIDEO_EXPORT_PATH, null)?.let {
                // The flow is replaced only when a value is stored; an absent key leaves the
                // initial null.
                _videoExportPath.value = Uri.parse(it)
            }
            p.getString(KEY_PHOTO_EXPORT_PATH, null)?.let {
                _photoExportPath.value = Uri.parse(it)
            }
            
            // DCP settings
            _dcpSelectedDevice.value = p.getString(KEY_DCP_SELECTED_DEVICE, null)
            // The uppercase comparisons match setDcpFilter, which writes filter.name.
            _dcpFilter.value = when (p.getString(KEY_DCP_FILTER, "ALL")) {
                "DEVICE" -> DcpFilterMode.DEVICE
                "DUAL_ILLUMINANT" -> DcpFilterMode.DUAL_ILLUMINANT
                else -> DcpFilterMode.ALL
            }
            _dcpRepoEnabled.value = p.getBoolean(KEY_DCP_REPO_ENABLED, false)

            // LUT repo settings
            _lutRepoEnabled.value = p.getBoolean(KEY_LUT_REPO_ENABLED, false)

            // MCRAW repository settings
            val reposJson = p.getString(KEY_MCRAW_REPOSITORIES, null)
            // Entries with a missing or empty uri are skipped, and an empty name gets the "MCRAW
            // Folder" label.
            if (reposJson != null) {
                try {
                    val array = JSONArray(reposJson)
                    val repos = mutableListOf<McrawRepositoryEntry>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val uri = obj.optString("uri", "")
                        val name = obj.optString("name", "")
                        if (uri.isNotEmpty()) {
                            repos.add(
                                McrawRepositoryEntry(
                                    uri = uri,
                                    name = name.ifEmpty { "MCRAW Folder" }
                                )
                            )
                        }
                    }
                    // distinctBy keeps the first entry for each uri. For example,
                    // [{a,"X"},{a,"Y"},{b,""}] becomes [a:"X", b:"MCRAW Folder"].
                    _mcrawRepositories.value = repos.distinctBy { it.uri }
                } catch (e: Exception) {
                    // Any failure, including an element that is not a JSON object, discards the
                    // whole list, not just the entries after the bad one.
                    _mcrawRepositories.value = emptyList()
                }
            } else {
                _mcrawRepositories.value = emptyList()
            }

            // This must stay after the repository list is loaded, because the check below reads
            // _mcrawRepositories. A stored default with no matching entry becomes null in memory
            // only; its key stays in storage until the next default write.
            val defaultRepositoryUri = p.getString(KEY_MCRAW_DEFAULT_REPOSITORY_URI, null)
            _defaultMcrawRepositoryUri.value = if (defaultRepositoryUri != null && _mcrawRepositories.value.any { it.uri == defaultRepositoryUri }) {
                defaultRepositoryUri
            } else {
                null
            }
        }
    }
    
    // Gallery folder persistence
    
    fun saveGalleryFolder(uri: Uri, name: String) {
        // Uri and name go into one edit, so they are applied together. No flow mirrors them, so
        // nothing is notified.
        prefs?.edit {
            putString(KEY_GALLERY_FOLDER_URI, uri.toString())
            putString(KEY_GALLERY_FOLDER_NAME, name)
        }
    }
    
    /**
     * Reads storage on every call. The name is returned only alongside a uri: with the uri key
     * missing, the result is (null, "") even if a name is stored. Before init both reads are null,
     * which gives (null, "").
     */
    fun getGalleryFolder(): Pair<Uri?, String> {
        val uri = prefs?.getString(KEY_GALLERY_FOLDER_URI, null)
        val name = prefs?.getString(KEY_GALLERY_FOLDER_NAME, "") ?: ""
        return if (uri != null) {
            Pair(Uri.parse(uri), name)
        } else {
            Pair(null, "")
        }
    }
    
    fun clearGalleryFolder() {
        prefs?.edit {
            remove(KEY_GALLERY_FOLDER_URI)
            remove(KEY_GALLERY_FOLDER_NAME)
        }
    }
    
    /**
     * Checks only the uri key, the same key getGalleryFolder uses to decide whether a folder
     * exists.
     */
    fun hasGalleryFolder(): Boolean {
        return prefs?.getString(KEY_GALLERY_FOLDER_URI, null) != null
    }
    
    // Export history / job persistence
    
    /**
     * Represents an export job with its metadata.
     */
    data class JobEntry(
        val id: String,
        val sourceFileName: String,
        val sourceUri: String,
        val codecName: String,
        val resolution: String,
        val status: String,
        val completedAt: Long,
        val outputPath: String?,
        val errorMessage: String?,
        val editParametersJson: String?,
        val isPhotoExport: Boolean = false,
        val frameIndex: Int = 0,
        val lutName: String? = null,
        val lutStrength: Float = 1f,
        val bitrateMbps: Double? = null,
        val qualityPreset: String? = null
    )
    
    // Legacy history entry, mapped to JobEntry
    @Deprecated("Use JobEntry instead", ReplaceWith("JobEntry"))
    data class HistoryEntry(
        val id: String,
        val sourceFileName: String,
        val codecName: String,
        val resolution: String,
        val status: String,
        val completedAt: Long,
        val outputPath: String?,
        val errorMessage: String?
    ) {
        /**
         * The fields the legacy record lacks get an empty sourceUri, null edit parameters and
         * JobEntry's defaults. A converted entry therefore reads as a video export at frame 0,
         * with full LUT strength and no LUT, bitrate or preset.
         */
        fun toJobEntry() = JobEntry(
            id = id,
            sourceFileName = sourceFileName,
            sourceUri = "",
            codecName = codecName,
            resolution = resolution,
            status = status,
            completedAt = completedAt,
            outputPath = outputPath,
            errorMessage = errorMessage,
            editParametersJson = null
        )
    }
    
    /**
     * Save a job to history.
     */
    fun saveJob(entry: JobEntry) {
        // Rewrites the whole history string. It loads the list, drops any entry with the same id,
        // inserts the new one at index 0 and keeps the first MAX_HISTORY_ITEMS. Saving an existing
        // id thus moves it to the front with the new data, and a 51st distinct job pushes the
        // oldest off the end. If the stored history fails to parse, loadJobs returns empty, and
        // this write replaces it with just the new entry.
        try {
            val history = loadJobs().toMutableList()
            // Remove if already exists (by id)
            history.removeAll { it.id == entry.id }
            // Add to front
            history.add(0, entry)
            // Trim to max size
            val trimmed = history.take(MAX_HISTORY_ITEMS)
            // Save
            val array = JSONArray()
            // Null strings are written as "" and a null bitrate as 0.0. loadJobs turns "" and a
            // bitrate not above zero back into null, so this encoding, the copy in deleteJob and
            // the decoding must change together.
            for (item in trimmed) {
                array.put(JSONObject().apply {
                    put("id", item.id)
                    put("sourceFileName", item.sourceFileName)
                    put("sourceUri", item.sourceUri)
                    put("codecName", item.codecName)
                    put("resolution", item.resolution)
                    put("status", item.status)
                    put("completedAt", item.completedAt)
                    put("outputPath", item.outputPath ?: "")
                    put("errorMessage", item.errorMessage ?: "")
                    put("editParametersJson", item.editParametersJson ?: "")
                    put("isPhotoExport", item.isPhotoExport)
                    put("frameIndex", item.frameIndex)
                    put("lutName", item.lutName ?: "")
                    put("lutStrength", item.lutStrength.toDouble())
                    put("bitrateMbps", item.bitrateMbps ?: 0.0)
                    put("qualityPreset", item.qualityPreset ?: "")
                })
            }
            // Before init, prefs is null and nothing is stored, although the list is still built
            // above.
            prefs?.edit { putString(KEY_EXPORT_HISTORY, array.toString()) }
        } catch (e: Exception) {
            // Failures are only printed; the caller gets no signal that the job was not saved.
            e.printStackTrace()
        }
    }
    
    /**
     * Load all jobs from history.
     */
    fun loadJobs(): List<JobEntry> {
        // Parses storage on every call; nothing is cached.
        try {
            // Returns an empty list when the key is missing or init has not run.
            val json = prefs?.getString(KEY_EXPORT_HISTORY, null) ?: return emptyList()
            val array = JSONArray(json)
            val history = mutableListOf<JobEntry>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // id, sourceFileName and status are required: getString throws if one is missing,
                // and the catch then returns an empty list for the whole history, not just that
                // entry. A missing completedAt becomes the current time, so it differs on each
                // load. A stored bitrate of 0.0, which is how null is written, reads back as null.
                history.add(JobEntry(
                    id = obj.getString("id"),
                    sourceFileName = obj.getString("sourceFileName"),
                    sourceUri = obj.optString("sourceUri", ""),
                    codecName = obj.optString("codecName", ""),
                    resolution = obj.optString("resolution", ""),
                    status = obj.getString("status"),
                    completedAt = obj.optLong("completedAt", System.currentTimeMillis()),
                    outputPath = obj.optString("outputPath").takeIf { it.isNotEmpty() },
                    errorMessage = obj.optString("errorMessage").takeIf { it.isNotEmpty() },
                    editParametersJson = obj.optString("editParametersJson").takeIf { it.isNotEmpty() },
                    isPhotoExport = obj.optBoolean("isPhotoExport", false),
                    frameIndex = obj.optInt("frameIndex", 0),
                    lutName = obj.optString("lutName").takeIf { it.isNotEmpty() },
                    lutStrength = obj.optDouble("lutStrength", 1.0).toFloat(),
                    bitrateMbps = obj.optDouble("bitrateMbps", 0.0).takeIf { it > 0 },
                    qualityPreset = obj.optString("qualityPreset").takeIf { it.isNotEmpty() }
                ))
            }
            return history
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }
    
    /**
     * Get a specific job by ID.
     */
    fun getJobById(id: String): JobEntry? {
        // Parses the full history for each lookup and returns the first entry with that id. It
        // returns null when no entry matches or the history cannot be read.
        return loadJobs().find { it.id == id }
    }
    
    /**
     * Delete a specific job from history.
     */
    fun deleteJob(id: String) {
        // Rewrites history without the entries for this id, serialized the same way as saveJob. An
        // unknown id rewrites an unchanged list, and an unreadable history is replaced by an empty
        // array.
        try {
            val history = loadJobs().filter { it.id != id }
            val array = JSONArray()
            for (item in history) {
                array.put(JSONObject().apply {
                    put("id", item.id)
                    put("sourceFileName", item.sourceFileName)
                    put("sourceUri", item.sourceUri)
                    put("codecName", item.codecName)
                    put("resolution", item.resolution)
                    put("status", item.status)
                    put("completedAt", item.completedAt)
                    put("outputPath", item.outputPath ?: "")
                    put("errorMessage", item.errorMessage ?: "")
                    put("editParametersJson", item.editParametersJson ?: "")
                    put("isPhotoExport", item.isPhotoExport)
                    put("frameIndex", item.frameIndex)
                    put("lutName", item.lutName ?: "")
                    put("lutStrength", item.lutStrength.toDouble())
                    put("bitrateMbps", item.bitrateMbps ?: 0.0)
                    put("qualityPreset", item.qualityPreset ?: "")
                })
            }
            prefs?.edit { putString(KEY_EXPORT_HISTORY, array.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Clear all job history.
     */
    fun clearAllJobs() {
        // Removing the key makes loadJobs return an empty list.
        prefs?.edit { remove(KEY_EXPORT_HISTORY) }
    }
    
    // Deprecated history methods
    
    @Deprecated("Use saveJob instead", ReplaceWith("saveJob(entry.toJobEntry())"))
    fun saveToHistory(entry: HistoryEntry) {
        // Goes through toJobEntry, so the stored job has an empty sourceUri and default values for
        // the fields that HistoryEntry lacks.
        saveJob(entry.toJobEntry())
    }
    
    @Deprecated("Use loadJobs instead")
    fun loadHistory(): List<HistoryEntry> {
        // Drops the fields HistoryEntry lacks. Saving such an entry back through saveToHistory
        // replaces the stored job with the same id and resets those fields to their defaults.
        return loadJobs().map { job ->
            HistoryEntry(
                id = job.id,
                sourceFileName = job.sourceFileName,
                codecName = job.codecName,
                resolution = job.resolution,
                status = job.status,
                completedAt = job.completedAt,
                outputPath = job.outputPath,
                errorMessage = job.errorMessage
            )
        }
    }
    
    @Deprecated("Use clearAllJobs instead", ReplaceWith("clearAllJobs()"))
    fun clearHistory() {
        // Same effect as clearAllJobs.
        prefs?.edit { remove(KEY_EXPORT_HISTORY) }
    }
    
    // View & sort preferences
    
    fun setViewMode(mode: ViewMode) {
        // The flow is updated before storage, so observers see the change even before init, when
        // nothing is persisted.
        _viewMode.value = mode
        prefs?.edit { putString(KEY_VIEW_MODE, if (mode == ViewMode.LIST) "list" else "grid") }
    }
    
    fun toggleViewMode() {
        // Decides from the in-memory value, so before init it toggles from the GRID default.
        setViewMode(if (_viewMode.value == ViewMode.GRID) ViewMode.LIST else ViewMode.GRID)
    }
    
    fun setSortBy(sort: SortBy) {
        _sortBy.value = sort
        prefs?.edit { 
            // The when here is exhaustive, so a new SortBy needs a token here. The loader also
            // needs a matching branch, or the value reloads as NAME.
            putString(KEY_SORT_BY, when (sort) {
                SortBy.NAME -> "name"
                SortBy.DATE -> "date"
                SortBy.SIZE -> "size"
                SortBy.DURATION -> "duration"
            })
        }
    }
    
    fun setSortOrder(order: SortOrder) {
        _sortOrder.value = order
        // Only DESCENDING is stored as "desc"; the loader treats anything else as ascending.
        prefs?.edit { putString(KEY_SORT_ORDER, if (order == SortOrder.DESCENDING) "desc" else "asc") }
    }
    
    fun toggleSortOrder() {
        setSortOrder(if (_sortOrder.value == SortOrder.ASCENDING) SortOrder.DESCENDING else SortOrder.ASCENDING)
    }
    
    fun setGridColumns(columns: Int) {
        // Out-of-range input is clamped, not rejected, so 1 becomes 2 and 6 becomes 4. The clamped
        // value is both published and stored.
        val clamped = columns.coerceIn(2, 4)
        _gridColumns.value = clamped
        prefs?.edit { putInt(KEY_GRID_COLUMNS, clamped) }
    }
    
    // Theme preferences
    
    fun setTheme(theme: ThemeMode) {
        _theme.value = theme
        prefs?.edit { 
            // These tokens must match the when in loadAllPreferences, or the theme reloads as
            // SYSTEM.
            putString(KEY_THEME, when (theme) {
                ThemeMode.SYSTEM -> "system"
                ThemeMode.LIGHT -> "light"
                ThemeMode.DARK -> "dark"
            })
        }
    }
    
    /**
     * The string is stored unchecked. Null removes the key, so the next load reads null.
     */
    fun setAccentColor(colorHex: String?) {
        _accentColor.value = colorHex
        prefs?.edit { 
            if (colorHex != null) putString(KEY_ACCENT_COLOR, colorHex)
            else remove(KEY_ACCENT_COLOR)
        }
    }
    
    // Favorites
    
    fun addFavorite(videoUri: String) {
        // Copies the set instead of mutating it, so the flow receives a new instance. Adding a URI
        // that is already present still rewrites storage, but StateFlow does not emit an equal set
        // again.
        val current = _favoriteVideos.value.toMutableSet()
        current.add(videoUri)
        _favoriteVideos.value = current
        saveFavorites(current)
    }
    
    /**
     * Removing an absent URI still rewrites storage.
     */
    fun removeFavorite(videoUri: String) {
        val current = _favoriteVideos.value.toMutableSet()
        current.remove(videoUri)
        _favoriteVideos.value = current
        saveFavorites(current)
    }
    
    fun toggleFavorite(videoUri: String) {
        // Checks the in-memory set, so before init it reflects only this session's changes.
        if (isFavorite(videoUri)) removeFavorite(videoUri) else addFavorite(videoUri)
    }
    
    fun isFavorite(videoUri: String): Boolean = _favoriteVideos.value.contains(videoUri)
    
    /**
     * Writes the whole set on each change, and the set's iteration order becomes the array order.
     */
    private fun saveFavorites(favorites: Set<String>) {
        try {
            val array = JSONArray()
            favorites.forEach { array.put(it) }
            prefs?.edit { putString(KEY_FAVORITE_VIDEOS, array.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    // Recent videos
    
    fun addRecentVideo(videoUri: String) {
        // Moves an existing URI to the front instead of duplicating it. For example, [a,b,c] plus
        // b gives [b,a,c], and an 11th distinct URI drops the last entry.
        val current = _recentVideos.value.toMutableList()
        current.remove(videoUri)
        current.add(0, videoUri)
        val trimmed = current.take(MAX_RECENT_VIDEOS)
        _recentVideos.value = trimmed
        saveRecentVideos(trimmed)
    }
    
    fun clearRecentVideos() {
        // The flow is cleared and the key removed, so the next load also starts empty.
        _recentVideos.value = emptyList()
        prefs?.edit { remove(KEY_RECENT_VIDEOS) }
    }
    
    /**
     * Keeps list order, so the newest-first order survives a reload.
     */
    private fun saveRecentVideos(recent: List<String>) {
        try {
            val array = JSONArray()
            recent.forEach { array.put(it) }
            prefs?.edit { putString(KEY_RECENT_VIDEOS, array.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    // Onboarding
    
    fun hasSeenOnboarding(): Boolean = prefs?.getBoolean(KEY_HAS_SEEN_ONBOARDING, false) ?: false
    
    /**
     * There is no flow for this value. hasSeenOnboarding reads storage directly, so before init it
     * reports false and this write is lost.
     */
    fun setHasSeenOnboarding(seen: Boolean) {
        prefs?.edit { putBoolean(KEY_HAS_SEEN_ONBOARDING, seen) }
    }
    
    // Stats overlay
    
    fun setStatsOverlayEnabled(enabled: Boolean) {
        // Like the other flow-backed setters, the flow changes even when prefs is null.
        _statsOverlayEnabled.value = enabled
        prefs?.edit { putBoolean(KEY_STATS_OVERLAY_ENABLED, enabled) }
    }
    
    fun toggleStatsOverlay() {
        // Flips the in-memory value, which before init is the false default.
        setStatsOverlayEnabled(!_statsOverlayEnabled.value)
    }
    
    // Last export settings
    
    fun saveLastExportSettings(settingsJson: String) {
        // Stored verbatim without JSON validation; getLastExportSettings returns the same string
        // or null.
        prefs?.edit { putString(KEY_LAST_EXPORT_SETTINGS, settingsJson) }
    }
    
    fun getLastExportSettings(): String? = prefs?.getString(KEY_LAST_EXPORT_SETTINGS, null)
    
    fun clearLastExportSettings() {
        prefs?.edit { remove(KEY_LAST_EXPORT_SETTINGS) }
    }
    
    // Video export preferences
    
    /**
     * Save video export settings.
     */
    fun saveVideoExportSettings(
        codec: String,
        resolution: String,
        bitrateMbps: Float,
        quality: String
    ) {
        // Stores four values in one edit. The bitrate key is shared with saveVideoExportBitrate,
        // which can overwrite it on its own.
        prefs?.edit {
            putString(KEY_EXPORT_CODEC, codec)
            putString(KEY_EXPORT_RESOLUTION, resolution)
            putFloat(KEY_EXPORT_BITRATE, bitrateMbps)
            putString(KEY_EXPORT_QUALITY, quality)
        }
    }
    
    /**
     * Get last used export codec.
     */
    fun getVideoExportCodec(): String? = prefs?.getString(KEY_EXPORT_CODEC, null)
    
    /**
     * Get last used export resolution.
     */
    fun getVideoExportResolution(): String? = prefs?.getString(KEY_EXPORT_RESOLUTION, null)
    
    /**
     * Get last used export bitrate in Mbps.
     */
    fun getVideoExportBitrate(): Float = prefs?.getFloat(KEY_EXPORT_BITRATE, 0f) ?: 0f
    
    /**
     * Get last used export quality preset.
     */
    fun getVideoExportQuality(): String? = prefs?.getString(KEY_EXPORT_QUALITY, null)
    
    /**
     * Save export bitrate.
     */
    fun saveVideoExportBitrate(bitrateMbps: Float) {
        // Writes only the bitrate and leaves codec, resolution and quality as they were.
        prefs?.edit { putFloat(KEY_EXPORT_BITRATE, bitrateMbps) }
    }
    
    /**
     * Save export output FPS.
     * Pass null to clear.
     */
    fun saveVideoExportOutputFps(fps: Double?) {
        // The Double is narrowed to a float for storage, so 29.97 reads back as the nearest float
        // value, not exactly 29.97.
        prefs?.edit {
            if (fps != null) {
                putFloat(KEY_EXPORT_OUTPUT_FPS, fps.toFloat())
            } else {
                remove(KEY_EXPORT_OUTPUT_FPS)
            }
        }
    }

    /**
     * Get last used export output FPS. Returns null if not set.
     */
    fun getVideoExportOutputFps(): Double? {
        // -1 marks an absent value, and any stored value not above zero also reads as null; for
        // example, a saved 0.0 gives null.
        val value = prefs?.getFloat(KEY_EXPORT_OUTPUT_FPS, -1f) ?: -1f
        return if (value > 0) value.toDouble() else null
    }

    // Photo export preferences
    
    /**
     * Save photo export settings.
     */
    fun savePhotoExportSettings(format: String, quality: Int) {
        // Format and quality are stored as given. getPhotoExportQuality returns 95 when nothing is
        // stored or before init.
        prefs?.edit {
            putString(KEY_PHOTO_FORMAT, format)
            putInt(KEY_PHOTO_QUALITY, quality)
        }
    }
    
    /**
     * Get last used photo format.
     */
    fun getPhotoExportFormat(): String? = prefs?.getString(KEY_PHOTO_FORMAT, null)
    
    /**
     * Get last used photo quality.
     */
    fun getPhotoExportQuality(): Int = prefs?.getInt(KEY_PHOTO_QUALITY, 95) ?: 95
    
    /**
     * Save custom export directory for videos.
     */
    fun setVideoExportPath(uri: Uri?) {
        // Null removes the key, so the path reloads as null.
        _videoExportPath.value = uri
        prefs?.edit { 
            if (uri != null) putString(KEY_VIDEO_EXPORT_PATH, uri.toString())
            else remove(KEY_VIDEO_EXPORT_PATH)
        }
    }
    
    /**
     * Returns the in-memory value, which before init is null even if a path is stored.
     */
    fun getVideoExportPath(): Uri? = _videoExportPath.value
    
    /**
     * Save custom export directory for photos.
     */
    fun setPhotoExportPath(uri: Uri?) {
        _photoExportPath.value = uri
        prefs?.edit { 
            if (uri != null) putString(KEY_PHOTO_EXPORT_PATH, uri.toString())
            else remove(KEY_PHOTO_EXPORT_PATH)
        }
    }
    
    fun getPhotoExportPath(): Uri? = _photoExportPath.value
    
    // DCP Settings
    
    /**
     * Set the preferred DCP device model.
     */
    fun setDcpSelectedDevice(device: String?) {
        // Null removes the key, so the device reloads as null.
        _dcpSelectedDevice.value = device
        prefs?.edit { 
            if (device != null) putString(KEY_DCP_SELECTED_DEVICE, device)
            else remove(KEY_DCP_SELECTED_DEVICE)
        }
    }
    
    fun getDcpSelectedDevice(): String? = _dcpSelectedDevice.value
    
    /**
     * Set DCP filter mode (ALL, DEVICE, DUAL_ILLUMINANT).
     */
    fun setDcpFilter(filter: DcpFilterMode) {
        _dcpFilter.value = filter
        // Stores the enum name, matching the uppercase strings loadAllPreferences compares.
        prefs?.edit { putString(KEY_DCP_FILTER, filter.name) }
    }
    
    fun getDcpFilter(): DcpFilterMode = _dcpFilter.value
    
    /**
     * Set whether DCPs from the repository are enabled.
     */
    fun setDcpRepoEnabled(enabled: Boolean) {
        // The flow and the key are updated together; the loader defaults to false.
        _dcpRepoEnabled.value = enabled
        prefs?.edit { putBoolean(KEY_DCP_REPO_ENABLED, enabled) }
    }

    /**
     * Set whether LUTs from the repository are enabled.
     */
    fun setLutRepoEnabled(enabled: Boolean) {
        _lutRepoEnabled.value = enabled
        prefs?.edit { putBoolean(KEY_LUT_REPO_ENABLED, enabled) }
    }

    /**
     * Writes the current in-memory list as an array of {uri, name} objects. Every change to
     * _mcrawRepositories must reach this, directly or through setDefaultMcrawRepository, or it is
     * lost on the next start.
     */
    private fun persistMcrawRepositories() {
        val array = JSONArray()
        _mcrawRepositories.value.forEach { repo ->
            array.put(JSONObject().apply {
                put("uri", repo.uri)
                put("name", repo.name)
            })
        }
        prefs?.edit { putString(KEY_MCRAW_REPOSITORIES, array.toString()) }
    }

    /**
     * Register an MCRAW repository folder.
     */
    fun addMcrawRepository(uri: Uri, name: String) {
        // Re-adding a known uri only updates its name and keeps its position in the list; a new
        // uri is appended at the end.
        val uriString = uri.toString()
        val cleanName = name.ifBlank { "MCRAW Folder" }
        val current = _mcrawRepositories.value.toMutableList()
        val existingIndex = current.indexOfFirst { it.uri == uriString }
        if (existingIndex >= 0) {
            current[existingIndex] = current[existingIndex].copy(name = cleanName)
        } else {
            current.add(McrawRepositoryEntry(uri = uriString, name = cleanName))
        }
        _mcrawRepositories.value = current
        // Becomes the default when none is set yet
        if (_defaultMcrawRepositoryUri.value == null) {
            // setDefaultMcrawRepository also persists the list, so only the other branch needs its
            // own persist call.
            setDefaultMcrawRepository(uri)
        } else {
            persistMcrawRepositories()
        }
    }

    /**
     * Remove an MCRAW repository folder from persistence.
     */
    fun removeMcrawRepository(uriString: String) {
        // When the removed uri was the default, the first remaining entry becomes the default. For
        // example, removing default A from [A,B,C] makes B the default, and removing the last
        // entry clears the key.
        val current = _mcrawRepositories.value.filterNot { it.uri == uriString }
        _mcrawRepositories.value = current
        if (_defaultMcrawRepositoryUri.value == uriString) {
            val nextDefault = current.firstOrNull()?.uri
            _defaultMcrawRepositoryUri.value = nextDefault
            prefs?.edit {
                if (nextDefault != null) putString(KEY_MCRAW_DEFAULT_REPOSITORY_URI, nextDefault)
                else remove(KEY_MCRAW_DEFAULT_REPOSITORY_URI)
            }
        }
        persistMcrawRepositories()
    }

    /**
     * Set default (main) MCRAW repository folder.
     */
    fun setDefaultMcrawRepository(uri: Uri?) {
        // The uri is not checked against the registered list. An unregistered default stays in
        // memory, but loadAllPreferences drops it on the next start.
        val uriString = uri?.toString()
        _defaultMcrawRepositoryUri.value = uriString
        prefs?.edit {
            if (uriString != null) putString(KEY_MCRAW_DEFAULT_REPOSITORY_URI, uriString)
            else remove(KEY_MCRAW_DEFAULT_REPOSITORY_URI)
        }
        // Also rewrites the list, so addMcrawRepository's first-entry path persists the new entry
        // here.
        persistMcrawRepositories()
    }

    /**
     * Parses the stored string into a Uri on each call; returns null when no default is set.
     */
    fun getDefaultMcrawRepositoryUri(): Uri? = _defaultMcrawRepositoryUri.value?.let { Uri.parse(it) }

    // Update check

    /**
     * The address of the release feed that AppUpdater reads (a GitHub-style "latest release"
     * JSON). Null, the default, means no feed is set.
     */
    fun getUpdateFeedUrl(): String? = prefs?.getString(KEY_UPDATE_FEED_URL, null)

    /**
     * Null removes the key, so getUpdateFeedUrl returns null again.
     */
    fun setUpdateFeedUrl(url: String?) {
        prefs?.edit {
            if (url != null) putString(KEY_UPDATE_FEED_URL, url)
            else remove(KEY_UPDATE_FEED_URL)
        }
    }

    /**
     * Matches the exact uri string and returns null both for null input and for a uri that is not
     * registered.
     */
    fun getMcrawRepositoryNameByUri(uriString: String?): String? {
        if (uriString == null) return null
        return _mcrawRepositories.value.firstOrNull { it.uri == uriString }?.name
    }
}
