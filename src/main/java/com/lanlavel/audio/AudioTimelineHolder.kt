/*
 * Process-wide holder of the current audio clips and the sources they use. Readers get the latest
 * values through volatile fields, while set and clear swap them under a lock and adjust each
 * source's reference count.
 */
package com.lanlavel.audio

import com.lanlavel.timeline.model.AudioClip

object AudioTimelineHolder {

    @Volatile private var _audioClips: List<AudioClip> = emptyList()
    @Volatile private var _audioSources: Map<String, AudioSource> = emptyMap()

    val audioClips: List<AudioClip> get() = _audioClips
    val audioSources: Map<String, AudioSource> get() = _audioSources

    @Synchronized
    fun set(clips: List<AudioClip>, sources: Map<String, AudioSource>) {
        // Retaining the new sources before releasing the old keeps a source that is in both maps
        // from reaching zero during the swap.
        val oldSources = _audioSources
        _audioClips = clips
        _audioSources = sources
        // Retain new sources
        for (source in sources.values) source.retain()
        // Release old sources (may free storage if no longer referenced)
        for (source in oldSources.values) source.release()
    }

    @Synchronized
    fun clear() {
        val oldSources = _audioSources
        _audioClips = emptyList()
        _audioSources = emptyMap()
        for (source in oldSources.values) source.release()
    }

    fun hasAudio(): Boolean = _audioClips.isNotEmpty() && _audioSources.isNotEmpty()
}
