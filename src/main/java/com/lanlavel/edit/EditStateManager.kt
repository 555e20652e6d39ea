/*
 * Persists one edit session to a private SharedPreferences file so it can be restored later.
 * SavedState turns itself into a JSON string, which saveState stores under one key beside a
 * separate timestamp key. loadState reads that string back through fromJson, while the age helpers
 * read only the timestamp key. Each save overwrites the previous state, and clearState removes
 * both keys.
 */
package com.lanlavel.edit

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Manages persistence of edit state across different parts of the app.
 */
object EditStateManager {
    private const val TAG = "EditStateManager"

    private const val PREFS_NAME = "edit_state"
    private const val KEY_STATE_JSON = "saved_state"
    private const val KEY_TIMESTAMP = "save_timestamp"

    /**
     * Represents the complete saved state of an edit session
     */
    data class SavedState(
        val sourceUri: String,
        val sourceFileName: String,
        val editParameters: EditParameters,
        val lutName: String? = null,
        val lutSize: Int = 0,
        val lutStrength: Float = 1.0f,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun toJson(): String {
            val json = JSONObject()
            json.put("sourceUri", sourceUri)
            json.put("sourceFileName", sourceFileName)
            json.put("editParameters", editParameters.toJson())
            // An absent lutName is written as an empty string, and fromJson turns empty back into
            // null, so an empty name also returns as null.
            json.put("lutName", lutName ?: "")
            json.put("lutSize", lutSize)
            json.put("lutStrength", lutStrength)
            json.put("timestamp", timestamp)
            return json.toString()
        }

        companion object {
            /**
             * The three required fields use getString, so a missing one throws and the whole parse
             * yields null. Optional fields fall back to defaults, and a missing timestamp becomes
             * 0.
             */
            fun fromJson(json: String): SavedState? {
                return try {
                    val obj = JSONObject(json)
                    SavedState(
                        sourceUri = obj.getString("sourceUri"),
                        sourceFileName = obj.getString("sourceFileName"),
                        editParameters = EditParameters.fromJson(obj.getString("editParameters")),
                        lutName = obj.optString("lutName", "").ifEmpty { null },
                        lutSize = obj.optInt("lutSize", 0),
                        lutStrength = obj.optDouble("lutStrength", 1.0).toFloat(),
                        timestamp = obj.optLong("timestamp", 0)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse saved state", e)
                    null
                }
            }
        }
    }

    /**
     * Save the current edit state to SharedPreferences
     */
    fun saveState(context: Context, state: SavedState) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a loadState right after saving already sees the new JSON.
            prefs.edit()
                .putString(KEY_STATE_JSON, state.toJson())
                .putLong(KEY_TIMESTAMP, state.timestamp)
                .apply()
            Log.d(TAG, "Saved edit state for ${state.sourceFileName}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save state", e)
        }
    }

    /**
     * Load the saved edit state from SharedPreferences
     * @return SavedState if available, null otherwise
     */
    fun loadState(context: Context): SavedState? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // An absent key returns null without logging, while a malformed string reaches
            // fromJson, which logs and returns null.
            val json = prefs.getString(KEY_STATE_JSON, null) ?: return null
            SavedState.fromJson(json)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load state", e)
            null
        }
    }

    /**
     * Clear the saved edit state
     */
    fun clearState(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // clear removes every key in this preferences file, both the JSON and the timestamp.
            prefs.edit().clear().apply()
            Log.d(TAG, "Cleared saved edit state")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear state", e)
        }
    }

    /**
     * Check if there's a saved state available
     */
    fun hasUnsavedState(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the key's presence is checked, so this can be true while loadState returns null for
        // unparseable JSON.
        return prefs.contains(KEY_STATE_JSON)
    }

    /**
     * Get the age of the saved state in milliseconds
     */
    fun getStateAge(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(KEY_TIMESTAMP, -1)
        // A missing or nonpositive timestamp yields -1.
        return if (timestamp > 0) System.currentTimeMillis() - timestamp else -1
    }

    /**
     * Get a human-readable age of the saved state
     */
    fun formatStateAge(context: Context): String {
        val age = getStateAge(context)
        // Any negative age, including -1 from getStateAge or a clock set before the save time,
        // gives "unknown".
        if (age < 0) return "unknown"

        // Each unit is truncated by integer division: 90,000 ms gives 90 seconds, 1 minute and 0
        // hours, so "1 minute ago". 47 hours gives 1 day, so "1 day ago". Anything under 60,000 ms
        // is "just now".
        val seconds = age / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24

        return when {
            days > 0 -> "$days day${if (days > 1) "s" else ""} ago"
            hours > 0 -> "$hours hour${if (hours > 1) "s" else ""} ago"
            minutes > 0 -> "$minutes minute${if (minutes > 1) "s" else ""} ago"
            else -> "just now"
        }
    }

    /**
     * Check if the saved state is for the same source file as current
     */
    fun stateMatchesSource(context: Context, sourceUri: String): Boolean {
        // A missing or unparseable state counts as no match.
        val state = loadState(context) ?: return false
        return state.sourceUri == sourceUri
    }

    /**
     * Auto-save interval in milliseconds (for periodic auto-save)
     */
    const val AUTO_SAVE_INTERVAL_MS = 30_000L // 30 seconds
}
