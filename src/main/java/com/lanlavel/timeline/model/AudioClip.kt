package com.lanlavel.timeline.model

import com.lanlavel.timeline.db.AudioTrackType
import com.lanlavel.timeline.db.TimelineAudioClipEntity
import java.util.UUID

/**
 * An audio clip on the timeline, placed, trimmed and mixed through its own
 * position, in/out points and audio properties.
 */
data class AudioClip(
    val id: String = UUID.randomUUID().toString(),
    val projectId: String,
    /** Type of audio track */
    val audioType: AudioTrackType = AudioTrackType.MCRAW_ORIGINAL,
    /** Which video clip this is linked to (null = standalone) */
    val linkedClipId: String? = null,
    /** Source file URI */
    val sourceUri: String? = null,
    /** Display name of the audio source */
    val sourceFileName: String,
    /** Source sample rate in Hz */
    val sourceSampleRate: Int = 48000,
    /** Source channel count */
    val sourceChannels: Int = 2,
    /** Total source duration in microseconds */
    val sourceDurationUs: Long = 0,
    // --- Timeline position ---
    /** Position on the timeline (microseconds) */
    val timelinePositionUs: Long = 0,
    /** Which audio track */
    val trackIndex: Int = 0,
    // --- In/out trimming (non-destructive) ---
    val sourceInUs: Long = 0,
    /** Negative means the end of the source */
    val sourceOutUs: Long = -1,
    // --- Audio properties ---
    val volume: Float = 1f,
    val fadeInUs: Long = 0,
    val fadeOutUs: Long = 0,
    val muted: Boolean = false,
    /** Stereo pan */
    val pan: Float = 0f,
    // --- State ---
    val enabled: Boolean = true
) {
    /**
     * A negative sourceOutUs resolves to the full source length, so with sourceDurationUs
     * 10_000_000 and sourceOutUs -1 the out point is 10_000_000.
     */
    val effectiveSourceOutUs: Long get() = if (sourceOutUs < 0) sourceDurationUs else sourceOutUs
    /**
     * With sourceInUs 2_000_000 and that out point, the trimmed duration is 8_000_000.
     */
    val trimmedDurationUs: Long get() = effectiveSourceOutUs - sourceInUs
    val timelineEndUs: Long get() = timelinePositionUs + trimmedDurationUs

    /** Volume at current playhead position within the clip (respects fades) */
    fun volumeAtPosition(positionUs: Long): Float {
        // A muted or disabled clip is silent at every position.
        if (muted || !enabled) return 0f
        val posInClip = positionUs - timelinePositionUs
        // Both clip edges count as inside the clip, and anywhere else is silent.
        if (posInClip < 0 || posInClip > trimmedDurationUs) return 0f

        var vol = volume
        // Fade in
        if (fadeInUs > 0 && posInClip < fadeInUs) {
            val t = posInClip.toFloat() / fadeInUs
            // Halfway through a 1_000_000 fade-in, t is 0.5 and the gain is 0.25 of volume.
            vol *= t * t // quadratic ease-in
        }
        // Fade out
        val fromEnd = trimmedDurationUs - posInClip
        // When fade-in and fade-out overlap on a short clip, both factors multiply.
        if (fadeOutUs > 0 && fromEnd < fadeOutUs) {
            val t = fromEnd.toFloat() / fadeOutUs
            vol *= t * t // quadratic ease-out
        }
        return vol
    }

    /**
     * audioType is stored by ordinal, so reordering AudioTrackType entries changes how saved rows
     * read back.
     */
    fun toEntity() = TimelineAudioClipEntity(
        id, projectId, audioType.ordinal, linkedClipId, sourceUri, sourceFileName,
        sourceSampleRate, sourceChannels, sourceDurationUs,
        timelinePositionUs, trackIndex,
        sourceInUs, sourceOutUs,
        volume, fadeInUs, fadeOutUs, muted, pan, enabled
    )

    companion object {
        // An ordinal outside AudioTrackType falls back to MCRAW_ORIGINAL instead of throwing.
        fun fromEntity(entity: TimelineAudioClipEntity) = AudioClip(
            id = entity.id, projectId = entity.projectId,
            audioType = AudioTrackType.entries.getOrElse(entity.audioType) { AudioTrackType.MCRAW_ORIGINAL },
            linkedClipId = entity.linkedClipId, sourceUri = entity.sourceUri,
            sourceFileName = entity.sourceFileName, sourceSampleRate = entity.sourceSampleRate,
            sourceChannels = entity.sourceChannels, sourceDurationUs = entity.sourceDurationUs,
            timelinePositionUs = entity.timelinePositionUs, trackIndex = entity.trackIndex,
            sourceInUs = entity.sourceInUs, sourceOutUs = entity.sourceOutUs,
            volume = entity.volume, fadeInUs = entity.fadeInUs, fadeOutUs = entity.fadeOutUs,
            muted = entity.muted, pan = entity.pan, enabled = entity.enabled
        )
    }
}
