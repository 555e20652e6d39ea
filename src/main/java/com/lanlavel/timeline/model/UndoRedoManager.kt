/*
 * Keeps a bounded undo and redo history of the timeline's video and audio clip lists, storing each
 * state as JSON strings inside a Snapshot and rebuilding the clip objects when a state is
 * restored. The caller pushes the pre-change lists before each edit. Undo and redo each take the
 * current lists, park them on the opposite stack, and return the decoded lists from the popped
 * snapshot for the caller to apply. Because states are held as strings, later changes to the
 * passed-in clip objects cannot alter stored history.
 */
package com.lanlavel.timeline.model

import com.lanlavel.edit.EditParameters
import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.db.TransitionType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Undo/redo manager for timeline operations.
 * Stores full state snapshots.
 */
class UndoRedoManager(private val maxSnapshots: Int = 50) {

    /**
     * The timestamp is filled in when the snapshot is constructed and is not read anywhere in this
     * class.
     */
    data class Snapshot(
        val description: String,
        val videoClipsJson: String,
        val audioClipsJson: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * The newest entry is the last element of each deque, so the oldest undo entry sits at the
     * front, where trimming removes it.
     */
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()

    /**
     * These flags and the two descriptions read the top of each stack; the descriptions are null
     * when the stack is empty.
     */
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()
    val undoDescription: String? get() = undoStack.lastOrNull()?.description
    val redoDescription: String? get() = redoStack.lastOrNull()?.description

    /**
     * Push current state onto undo stack.
     */
    fun pushSnapshot(
        description: String,
        videoClips: List<VideoClip>,
        audioClips: List<AudioClip>
    ) {
        // Serialization happens here, so the snapshot captures the clip values as they are at the
        // time of the call.
        val snapshot = Snapshot(
            description = description,
            videoClipsJson = serializeVideoClips(videoClips),
            audioClipsJson = serializeAudioClips(audioClips)
        )

        undoStack.addLast(snapshot)

        // Trim if too large
        if (undoStack.size > maxSnapshots) {
            // One removal is enough because each push adds exactly one entry; with maxSnapshots =
            // 2, pushing A, B, C leaves [B, C].
            undoStack.removeFirst()
        }

        // Clear redo stack on new action
        redoStack.clear()
    }

    /**
     * Undo: restore previous state.
     */
    fun undo(
        currentVideoClips: List<VideoClip>,
        currentAudioClips: List<AudioClip>
    ): Pair<List<VideoClip>, List<AudioClip>>? {
        // With an empty undo stack this returns null and leaves the redo stack unchanged.
        val snapshot = undoStack.removeLastOrNull() ?: return null

        // Push current state to redo
        redoStack.addLast(
            Snapshot(
                description = snapshot.description,
                videoClipsJson = serializeVideoClips(currentVideoClips),
                audioClipsJson = serializeAudioClips(currentAudioClips)
            )
        )

        // Deserialize and return
        val videoClips = deserializeVideoClips(snapshot.videoClipsJson)
        // Each call decodes a fresh list, so the returned clips share no objects with earlier
        // results.
        val audioClips = deserializeAudioClips(snapshot.audioClipsJson)

        // The pair is always ordered video first, then audio.
        return Pair(videoClips, audioClips)
    }

    /**
     * Redo: restore next state.
     */
    fun redo(
        currentVideoClips: List<VideoClip>,
        currentAudioClips: List<AudioClip>
    ): Pair<List<VideoClip>, List<AudioClip>>? {
        // This mirrors undo: continuing the example, redo from S0 returns S1 and puts S0, labelled
        // "A", back on the undo stack.
        val snapshot = redoStack.removeLastOrNull() ?: return null

        // Push current state to undo
        undoStack.addLast(
            Snapshot(
                description = snapshot.description,
                videoClipsJson = serializeVideoClips(currentVideoClips),
                audioClipsJson = serializeAudioClips(currentAudioClips)
            )
        )

        val videoClips = deserializeVideoClips(snapshot.videoClipsJson)
        val audioClips = deserializeAudioClips(snapshot.audioClipsJson)

        return Pair(videoClips, audioClips)
    }

    /**
     * Clear all history.
     */
    fun clear() {
        // Both stacks are emptied together, so canUndo and canRedo both become false.
        undoStack.clear()
        redoStack.clear()
    }

    // --- Serialization ---

    private fun serializeVideoClips(clips: List<VideoClip>): String {
        // Each clip becomes one JSON object, and the array keeps list order, so restored lists
        // come back in the same order.
        val arr = JSONArray()
        for (clip in clips) {
            val obj = JSONObject().apply {
                put("id", clip.id)
                put("projectId", clip.projectId)
                put("sourceUri", clip.sourceUri)
                put("sourceFileName", clip.sourceFileName)
                put("sourceWidth", clip.sourceWidth)
                put("sourceHeight", clip.sourceHeight)
                put("sourceFps", clip.sourceFps)
                put("sourceFrameCount", clip.sourceFrameCount)
                put("sourceDurationUs", clip.sourceDurationUs)
                put("sourceHasAudio", clip.sourceHasAudio)
                put("sourceBayerPattern", clip.sourceBayerPattern)
                put("sourceBlackLevel", clip.sourceBlackLevel)
                put("sourceWhiteLevel", clip.sourceWhiteLevel)
                put("sourceWbR", clip.sourceWbR)
                put("sourceWbG", clip.sourceWbG)
                put("sourceWbB", clip.sourceWbB)
                put("timelinePositionUs", clip.timelinePositionUs)
                put("trackIndex", clip.trackIndex)
                put("sourceInFrame", clip.sourceInFrame)
                put("sourceOutFrame", clip.sourceOutFrame)
                put("speed", clip.speed)
                // Edit parameters are nested as a string produced by their own toJson and are read
                // back with EditParameters.fromJson.
                put("editParametersJson", clip.editParameters.toJson())
                // The transition type is stored by enum ordinal, so reordering TransitionType
                // entries changes how existing snapshots decode; an out-of-range ordinal decodes
                // as NONE.
                put("transitionInType", clip.transitionInType.ordinal)
                put("transitionInDurationUs", clip.transitionInDurationUs)
                put("opacity", clip.opacity)
                put("enabled", clip.enabled)
                put("sortOrder", clip.sortOrder)
            }
            arr.put(obj)
        }
        // The whole list is stored as one compact JSON string.
        return arr.toString()
    }

    /**
     * Keys read with get* throw JSONException when absent, while keys read with opt* fall back to
     * defaults; for example, a missing sourceOutFrame becomes -1 and a missing speed becomes 1.0.
     */
    private fun deserializeVideoClips(json: String): List<VideoClip> {
        val arr = JSONArray(json)
        val result = mutableListOf<VideoClip>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(
                VideoClip(
                    id = obj.getString("id"),
                    projectId = obj.getString("projectId"),
                    sourceUri = obj.getString("sourceUri"),
                    sourceFileName = obj.getString("sourceFileName"),
                    sourceWidth = obj.getInt("sourceWidth"),
                    sourceHeight = obj.getInt("sourceHeight"),
                    sourceFps = obj.getDouble("sourceFps"),
                    sourceFrameCount = obj.getInt("sourceFrameCount"),
                    sourceDurationUs = obj.getLong("sourceDurationUs"),
                    sourceHasAudio = obj.getBoolean("sourceHasAudio"),
                    sourceBayerPattern = obj.optInt("sourceBayerPattern", 0),
                    sourceBlackLevel = obj.optInt("sourceBlackLevel", 64),
                    sourceWhiteLevel = obj.optInt("sourceWhiteLevel", 1023),
                    sourceWbR = obj.optDouble("sourceWbR", 1.0).toFloat(),
                    sourceWbG = obj.optDouble("sourceWbG", 1.0).toFloat(),
                    sourceWbB = obj.optDouble("sourceWbB", 1.0).toFloat(),
                    timelinePositionUs = obj.getLong("timelinePositionUs"),
                    trackIndex = obj.optInt("trackIndex", 0),
                    sourceInFrame = obj.optInt("sourceInFrame", 0),
                    sourceOutFrame = obj.optInt("sourceOutFrame", -1),
                    speed = obj.optDouble("speed", 1.0).toFloat(),
                    editParameters = try {
                        // Any failure, such as a missing key or unparsable content, yields
                        // EditParameters.DEFAULT instead of aborting the whole restore.
                        EditParameters.fromJson(obj.getString("editParametersJson"))
                    } catch (e: Exception) {
                        EditParameters.DEFAULT
                    },
                    transitionInType = TransitionType.entries.getOrElse(obj.optInt("transitionInType", 0)) { TransitionType.NONE },
                    transitionInDurationUs = obj.optLong("transitionInDurationUs", 0),
                    opacity = obj.optDouble("opacity", 1.0).toFloat(),
                    enabled = obj.optBoolean("enabled", true),
                    sortOrder = obj.optInt("sortOrder", 0)
                )
            )
        }
        return result
    }

    /**
     * The audio type is stored by ordinal, like the transition type, and decoding falls back to
     * MCRAW_ORIGINAL when the ordinal is out of range.
     */
    private fun serializeAudioClips(clips: List<AudioClip>): String {
        val arr = JSONArray()
        for (clip in clips) {
            val obj = JSONObject().apply {
                put("id", clip.id)
                put("projectId", clip.projectId)
                put("audioType", clip.audioType.ordinal)
                // Null optional fields are written as JSONObject.NULL, so the key is still present
                // in the object.
                put("linkedClipId", clip.linkedClipId ?: JSONObject.NULL)
                put("sourceUri", clip.sourceUri ?: JSONObject.NULL)
                put("sourceFileName", clip.sourceFileName)
                put("sourceSampleRate", clip.sourceSampleRate)
                put("sourceChannels", clip.sourceChannels)
                put("sourceDurationUs", clip.sourceDurationUs)
                put("timelinePositionUs", clip.timelinePositionUs)
                put("trackIndex", clip.trackIndex)
                put("sourceInUs", clip.sourceInUs)
                put("sourceOutUs", clip.sourceOutUs)
                put("volume", clip.volume)
                put("fadeInUs", clip.fadeInUs)
                put("fadeOutUs", clip.fadeOutUs)
                put("muted", clip.muted)
                put("pan", clip.pan)
                put("enabled", clip.enabled)
            }
            arr.put(obj)
        }
        return arr.toString()
    }

    /**
     * In org.json, optString on a JSONObject.NULL value returns the text "null", which is why
     * linkedClipId and sourceUri map that string back to a Kotlin null.
     */
    private fun deserializeAudioClips(json: String): List<AudioClip> {
        val arr = JSONArray(json)
        val result = mutableListOf<AudioClip>()
        for (i in 0 until arr.length()) {
            // A missing sample rate or channel count decodes to 48000 and 2, and a missing
            // sourceOutUs decodes to -1.
            val obj = arr.getJSONObject(i)
            result.add(
                AudioClip(
                    id = obj.getString("id"),
                    projectId = obj.getString("projectId"),
                    audioType = AudioTrackType.entries.getOrElse(
                        obj.optInt("audioType", 0)
                    ) { AudioTrackType.MCRAW_ORIGINAL },
                    linkedClipId = obj.optString("linkedClipId", null).let { if (it == "null") null else it },
                    sourceUri = obj.optString("sourceUri", null).let { if (it == "null") null else it },
                    sourceFileName = obj.getString("sourceFileName"),
                    sourceSampleRate = obj.optInt("sourceSampleRate", 48000),
                    sourceChannels = obj.optInt("sourceChannels", 2),
                    sourceDurationUs = obj.optLong("sourceDurationUs", 0),
                    timelinePositionUs = obj.getLong("timelinePositionUs"),
                    trackIndex = obj.optInt("trackIndex", 0),
                    sourceInUs = obj.optLong("sourceInUs", 0),
                    sourceOutUs = obj.optLong("sourceOutUs", -1),
                    volume = obj.optDouble("volume", 1.0).toFloat(),
                    fadeInUs = obj.optLong("fadeInUs", 0),
                    fadeOutUs = obj.optLong("fadeOutUs", 0),
                    muted = obj.optBoolean("muted", false),
                    pan = obj.optDouble("pan", 0.0).toFloat(),
                    enabled = obj.optBoolean("enabled", true)
                )
            )
        }
        // The mutable list is returned through a List type, so callers get a read-only view.
        return result
    }
}
