/*
 * Turns audio from a media URI or from MCRAW AudioData into 48 kHz interleaved stereo int16
 * samples wrapped in an AudioSource. Both import paths try loadFromCache first. On a miss they
 * convert the audio: importFromUri decodes through decodeAudio first, and both then pass the
 * samples through resampleAndUpmix. When a clipId is given, they write a little-endian .pcm file
 * and a Properties .meta file, which loadFromCache reads back on later calls. Clips of up to
 * 1,440,000 frames (30 s) stay in a ShortArray, and longer ones go to AudioStorage.FileBacked
 * pointing at a written .pcm file.
 */
package com.lanlavel.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.lanlavel.decoder.AudioData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties

/**
 * Audio importer — decodes audio from video files and MCRAW audio tracks
 * into int16 stereo PCM at 48kHz.
 */
object AudioImporter {

    private const val TAG = "AudioImporter"
    /**
     * Every produced source uses this rate, and 30 * TARGET_SAMPLE_RATE = 1,440,000 frames is the
     * in-memory limit used throughout.
     */
    private const val TARGET_SAMPLE_RATE = 48000
    /**
     * Output is interleaved L,R pairs, indexed as frame * 2 + channel.
     */
    private const val TARGET_CHANNELS = 2

    /**
     * Try to load cached audio data. Returns null if no cache exists.
     */
    fun loadFromCache(
        clipId: String,
        displayName: String,
        cacheDir: File,
    ): AudioSource? {
        // These names must match the ones the import methods write. A missing file or an empty PCM
        // counts as a cache miss.
        val pcmFile = File(cacheDir, "audio_$clipId.pcm")
        val metaFile = File(cacheDir, "audio_$clipId.meta")
        if (!pcmFile.exists() || !metaFile.exists() || pcmFile.length() == 0L) return null

        try {
            val props = Properties()
            FileInputStream(metaFile).use { props.load(it) }
            // A missing or unparsable key returns null, so the caller re-imports the clip instead
            // of failing.
            val sampleRate = props.getProperty("sampleRate")?.toIntOrNull() ?: return null
            val channels = props.getProperty("channels")?.toIntOrNull() ?: return null
            val durationUs = props.getProperty("durationUs")?.toLongOrNull() ?: return null
            // Frames come from the file size at 2 bytes per sample, so 768,000 bytes at 2 channels
            // gives 192,000 frames (4 s at 48 kHz). The stored durationUs is passed through, not
            // recomputed.
            val totalFrames = (pcmFile.length() / (channels * 2)).toInt()

            // The threshold uses TARGET_SAMPLE_RATE, not the sampleRate read from the meta file.
            val storage = if (totalFrames <= 30 * TARGET_SAMPLE_RATE) {
                // Short clip: load in memory
                val raw = pcmFile.readBytes()
                val shorts = ShortArray(raw.size / 2)
                // Little-endian matches writeShortArrayToFile. An odd trailing byte is dropped by
                // raw.size / 2.
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
                AudioStorage.InMemory(shorts, channels)
            } else {
                // The cache file is handed to the storage as is, with no copy.
                AudioStorage.FileBacked(pcmFile, channels, deleteOnClose = true)
            }

            Log.i(TAG, "Loaded audio from cache: $displayName ($clipId) — ${durationUs / 1000}ms, ${if (totalFrames <= 30 * TARGET_SAMPLE_RATE) "in-memory" else "file-backed"}")
            return AudioSource(displayName, storage, sampleRate, channels, durationUs)
        } catch (e: Exception) {
            // Any I/O or parse failure is logged and treated as a cache miss.
            Log.w(TAG, "Failed to read audio cache for $clipId", e)
            return null
        }
    }

    private fun writeCacheMeta(metaFile: File, sampleRate: Int, channels: Int, durationUs: Long) {
        val props = Properties()
        props.setProperty("sampleRate", sampleRate.toString())
        props.setProperty("channels", channels.toString())
        props.setProperty("durationUs", durationUs.toString())
        // Writes exactly the three keys loadFromCache requires, and any earlier meta file is
        // replaced.
        FileOutputStream(metaFile).use { props.store(it, null) }
    }

    /**
     * Import audio from a video file URI using MediaExtractor.
     * Decodes to int16 stereo at 48kHz.
     * Also writes decoded audio to cache for future fast loading.
     */
    fun importFromUri(
        context: Context,
        uri: Uri,
        displayName: String,
        cacheDir: File,
        clipId: String? = null,
    ): AudioSource? {
        // Check cache first if clipId provided
        if (clipId != null) {
            // A cache hit returns before any extractor is created.
            val cached = loadFromCache(clipId, displayName, cacheDir)
            if (cached != null) return cached
        }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)

            var audioTrackIndex = -1
            var audioFormat: MediaFormat? = null
            // Only the first track whose MIME starts with audio/ is used. Tracks without a MIME
            // are skipped.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    audioFormat = fmt
                    break
                }
            }

            if (audioTrackIndex < 0 || audioFormat == null) {
                Log.e(TAG, "No audio track found in $uri")
                return null
            }

            // Selecting the track makes readSampleData in decodeAudio return only this track's
            // packets.
            extractor.selectTrack(audioTrackIndex)

            val srcSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val srcChannels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // The container duration is only logged. The returned duration is recomputed from the
            // converted frames.
            val durationUs = if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioFormat.getLong(MediaFormat.KEY_DURATION)
            } else 0L

            Log.i(TAG, "Importing audio: $srcSampleRate Hz, $srcChannels ch, ${durationUs / 1000} ms")

            // Decode with MediaCodec
            val decodedSamples = decodeAudio(extractor, audioFormat, audioTrackIndex)
            if (decodedSamples == null || decodedSamples.isEmpty()) {
                Log.e(TAG, "Failed to decode audio from $uri")
                return null
            }

            // Resample to TARGET_SAMPLE_RATE and convert to stereo if needed
            val samplesInt16 = resampleAndUpmix(decodedSamples, srcSampleRate, srcChannels)
            // Frames are counted after conversion, so this is a 48 kHz stereo count.
            val totalFrames = samplesInt16.size / TARGET_CHANNELS
            // Example: 96,000 frames × 1,000,000 / 48,000 = 2,000,000 µs, computed in Long.
            val actualDurationUs = totalFrames.toLong() * 1_000_000L / TARGET_SAMPLE_RATE

            // Write decoded audio to cache if clipId provided
            if (clipId != null) {
                val cacheFile = File(cacheDir, "audio_$clipId.pcm")
                // The PCM is written before its meta file. If the write throws, the catch below
                // returns null.
                writeShortArrayToFile(samplesInt16, cacheFile)
                val metaFile = File(cacheDir, "audio_$clipId.meta")
                writeCacheMeta(metaFile, TARGET_SAMPLE_RATE, TARGET_CHANNELS, actualDurationUs)
                Log.i(TAG, "Cached decoded audio: $displayName ($clipId) — ${actualDurationUs / 1000}ms")
            }

            // Pick storage strategy
            val storage = if (totalFrames <= 30 * TARGET_SAMPLE_RATE) {
                AudioStorage.InMemory(samplesInt16, TARGET_CHANNELS)
            } else {
                // Long clip — back with a file
                val file = if (clipId != null) {
                    // With a clipId, the cache file just written is reused instead of being
                    // written twice.
                    val cacheFile = File(cacheDir, "audio_$clipId.pcm")
                    AudioStorage.FileBacked(cacheFile, TARGET_CHANNELS, deleteOnClose = true)
                } else {
                    // Without a clipId there is no cache file, so the samples go to a new
                    // timestamp-named file.
                    val file = File(cacheDir, "audio_${System.currentTimeMillis()}.pcm")
                    writeShortArrayToFile(samplesInt16, file)
                    AudioStorage.FileBacked(file, TARGET_CHANNELS)
                }
                file
            }

            return AudioSource(
                displayName = displayName,
                storage = storage,
                sampleRate = TARGET_SAMPLE_RATE,
                channels = TARGET_CHANNELS,
                durationUs = actualDurationUs,
            )

        } catch (e: Exception) {
            Log.e(TAG, "Failed to import audio from $uri", e)
            return null
        } finally {
            // The extractor is released on every return after it is created, including the early
            // null returns.
            extractor.release()
        }
    }

    /**
     * Import audio from MCRAW embedded audio track.
     * Applies same resampling and upmixing.
     */
    fun importFromMcraw(
        audioData: AudioData,
        displayName: String,
        cacheDir: File,
        clipId: String? = null,
    ): AudioSource? {
        // Check cache first
        if (clipId != null) {
            val cached = loadFromCache(clipId, displayName, cacheDir)
            if (cached != null) return cached
        }
        // The validity check comes after the cache lookup, so a clip that is already cached loads
        // even when this AudioData is invalid.
        if (!audioData.valid || audioData.samples.isEmpty()) return null

        val samplesInt16 = resampleAndUpmix(
            audioData.samples,
            audioData.sampleRate,
            audioData.channels,
        )

        val totalFrames = samplesInt16.size / TARGET_CHANNELS
        // Same Long arithmetic as the URI path: 1,440,000 frames gives 30,000,000 µs.
        val actualDurationUs = totalFrames.toLong() * 1_000_000L / TARGET_SAMPLE_RATE

        // Write decoded audio to cache
        if (clipId != null) {
            val cacheFile = File(cacheDir, "audio_$clipId.pcm")
            writeShortArrayToFile(samplesInt16, cacheFile)
            val metaFile = File(cacheDir, "audio_$clipId.meta")
            writeCacheMeta(metaFile, TARGET_SAMPLE_RATE, TARGET_CHANNELS, actualDurationUs)
            Log.i(TAG, "Cached MCRAW audio: $displayName ($clipId) — ${actualDurationUs / 1000}ms")
        }

        val storage = if (totalFrames <= 30 * TARGET_SAMPLE_RATE) {
            AudioStorage.InMemory(samplesInt16, TARGET_CHANNELS)
        } else {
            val file = if (clipId != null) {
                val cacheFile = File(cacheDir, "audio_$clipId.pcm")
                AudioStorage.FileBacked(cacheFile, TARGET_CHANNELS, deleteOnClose = true)
            } else {
                // The mcraw prefix keeps these names apart from the timestamp files of the URI
                // path.
                val file = File(cacheDir, "audio_mcraw_${System.currentTimeMillis()}.pcm")
                writeShortArrayToFile(samplesInt16, file)
                AudioStorage.FileBacked(file, TARGET_CHANNELS)
            }
            file
        }

        return AudioSource(
            displayName = displayName,
            storage = storage,
            sampleRate = TARGET_SAMPLE_RATE,
            channels = TARGET_CHANNELS,
            durationUs = actualDurationUs,
        )
    }

    // ── Internal: MediaCodec Decoding ──

    /**
     * Decode all audio packets from the extractor using MediaCodec.
     * Returns int16 interleaved samples.
     */
    private fun decodeAudio(
        extractor: MediaExtractor,
        format: MediaFormat,
        trackIndex: Int,
    ): ShortArray? {
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
        // The decoder is chosen by the track's MIME and configured with the track format as is.
        val decoder = MediaCodec.createDecoderByType(mime)
        try {
            decoder.configure(format, null, null, 0)
            decoder.start()
        } catch (e: Exception) {
            // Releases the codec that failed to start, then rethrows so importFromUri logs the
            // error and returns null.
            decoder.release()
            throw e
        }

        // Collects the little-endian int16 bytes of every output buffer in decode order.
        val output = ByteArrayOutputStream(1024 * 1024) // 1MB initial
        val bufferInfo = MediaCodec.BufferInfo()
        var sawInputEOS = false
        var sawOutputEOS = false
        // Set on INFO_OUTPUT_FORMAT_CHANGED. Until then, output is treated as 16-bit PCM.
        var outputIsFloat = false

        try {
            // Each pass feeds at most one input packet and drains at most one output buffer,
            // waiting up to 10 ms (10000 µs) for each. The loop ends only when an output buffer
            // carries the end-of-stream flag.
            while (!sawOutputEOS) {
                // Feed input
                if (!sawInputEOS) {
                    val inputIndex = decoder.dequeueInputBuffer(10000)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex) ?: continue
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. Queuing an
                        // empty buffer with END_OF_STREAM tells the decoder to flush.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        } else {
                            val presentationTimeUs = extractor.sampleTime
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0)
                            // Moves to the next packet only after the current one is queued.
                            extractor.advance()
                        }
                    }
                }

                // Read output
                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = decoder.outputFormat
                        // A format without KEY_PCM_ENCODING is treated as 16-bit.
                        val encoding = newFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        outputIsFloat = (encoding == AudioFormat.ENCODING_PCM_FLOAT)
                    }
                    outputIndex >= 0 -> {
                        // The end-of-stream buffer may still hold samples, so it is processed
                        // below before the loop exits.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawOutputEOS = true
                        }
                        val outBuf = decoder.getOutputBuffer(outputIndex)
                        if (outBuf != null && bufferInfo.size > 0) {
                            // Position and limit confine reads to the valid region from offset to
                            // offset + size.
                            outBuf.position(bufferInfo.offset)
                            outBuf.limit(bufferInfo.offset + bufferInfo.size)

                            if (outputIsFloat) {
                                // Convert float32 → int16
                                val floatBuf = outBuf.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                                // Each float becomes 2 output bytes.
                                val outputByteArray = ByteArray(floatBuf.remaining() * 2) // 2 bytes per int16 output

                                var out = 0
                                while (floatBuf.hasRemaining()) {
                                    val f = floatBuf.get()
                                    // Scales by 32767, truncates, then clamps: 0.5f → 16383, 1.2f
                                    // → 39320 → 32767, -1.0f → -32767.
                                    val clamped = (f * 32767.0f).toInt().coerceIn(-32768, 32767)
                                    // Low byte first, to match the little-endian parse at the end.
                                    // For example, -2 becomes 0xFE, 0xFF.
                                    outputByteArray[out++] = (clamped and 0xFF).toByte()
                                    outputByteArray[out++] = ((clamped shr 8) and 0xFF).toByte()
                                }
                                output.write(outputByteArray, 0, out)
                            } else {
                                // Already int16 — write directly
                                val bytes = ByteArray(bufferInfo.size)
                                outBuf.get(bytes)
                                output.write(bytes)
                            }
                        }
                        // Every dequeued buffer goes back to the codec, including empty ones and
                        // the end-of-stream one.
                        decoder.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }
        } finally {
            // Stop and release run even when the loop throws.
            decoder.stop()
            decoder.release()
        }

        val rawBytes = output.toByteArray()
        val shortCount = rawBytes.size / 2
        // No decoded bytes yields null, which importFromUri reports as a decode failure.
        if (shortCount == 0) return null

        val result = ShortArray(shortCount)
        ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result)
        return result
    }

    // ── Internal: Resample and Upmix ──

    /**
     * Resample from srcRate to TARGET_SAMPLE_RATE and convert to stereo TARGET_CHANNELS.
     * Uses linear interpolation for resampling.
     * Upmix: mono → stereo duplicates the single channel.
     */
    private fun resampleAndUpmix(
        samples: ShortArray,
        srcRate: Int,
        srcChannels: Int,
    ): ShortArray {
        val needsResample = srcRate != TARGET_SAMPLE_RATE
        // Only mono is upmixed. Sources with more than two channels keep channels 0 and 1 through
        // the srcCh mapping below.
        val needsUpmix = srcChannels == 1
        // TARGET_CHANNELS is always 2 (stereo).

        if (!needsResample && !needsUpmix && srcChannels == TARGET_CHANNELS) {
            // Already in target format
            return samples
        }

        // Trailing samples that do not fill a whole frame are ignored.
        val srcFrameCount = samples.size / srcChannels
        // Long arithmetic avoids Int overflow on long clips. 44,100 frames at 44.1 kHz give 44,100
        // × 48,000 / 44,100 = 48,000 frames, truncated toward zero.
        val dstFrameCount = if (needsResample) {
            (srcFrameCount.toLong() * TARGET_SAMPLE_RATE / srcRate).toInt()
        } else {
            srcFrameCount
        }

        val output = ShortArray(dstFrameCount * TARGET_CHANNELS)

        for (dstFrame in 0 until dstFrameCount) {
            // Find source position for this output frame
            val srcFrameExact = if (needsResample) {
                // Maps output time back to source frames. At 44.1 kHz, dstFrame 1 lands at 1 ×
                // 44100 / 48000 = 0.91875.
                dstFrame.toDouble() * srcRate / TARGET_SAMPLE_RATE
            } else {
                // With no resampling, frac stays 0, so each source frame is copied unchanged and
                // only upmixed.
                dstFrame.toDouble()
            }
            // In the example, srcFrame0 = 0, srcFrame1 = 1 and frac = 0.91875. At the last frame,
            // clamping makes srcFrame1 equal srcFrame0, so nothing is read past the end.
            val srcFrame0 = srcFrameExact.toInt().coerceIn(0, srcFrameCount - 1)
            val srcFrame1 = (srcFrame0 + 1).coerceIn(0, srcFrameCount - 1)
            val frac = (srcFrameExact - srcFrame0).toFloat()

            for (ch in 0 until TARGET_CHANNELS) {
                // Mono feeds both outputs from channel 0. Stereo maps straight across.
                val srcCh = if (srcChannels == 1) 0 else ch.coerceAtMost(srcChannels - 1)
                val s0 = samples[srcFrame0 * srcChannels + srcCh].toFloat()
                val s1 = samples[srcFrame1 * srcChannels + srcCh].toFloat()
                // Linear blend: s0 = 100, s1 = 200 and frac = 0.25 give 125. The result is clamped
                // to the int16 range before narrowing.
                val interpolated = (s0 + (s1 - s0) * frac).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                output[dstFrame * TARGET_CHANNELS + ch] = interpolated.toShort()
            }
        }

        return output
    }

    // ── Helpers ──

    private fun writeShortArrayToFile(data: ShortArray, file: File) {
        // 16,384 shorts per chunk, in one reused 32,768-byte buffer.
        val chunkSize = 16384
        file.outputStream().use { fos ->
            val buf = ByteBuffer.allocate(chunkSize * 2).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 0
            while (offset < data.size) {
                buf.clear()
                // For example, 40,000 shorts are written as 16,384, 16,384 and 7,232.
                val toWrite = minOf(chunkSize, data.size - offset)
                // A new view after clear starts at position 0 and keeps the little-endian order,
                // so put fills the buffer from its start.
                val shortBuf = buf.asShortBuffer()
                shortBuf.put(data, offset, toWrite)
                fos.write(buf.array(), 0, toWrite * 2)
                offset += toWrite
            }
        }
    }
}
