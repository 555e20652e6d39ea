/*
 * Builds a video encoder and an optional AAC encoder and feeds what they produce into one MP4
 * muxer. The constructor tries input colour formats until the video encoder accepts one, then
 * starts both encoders; if setup fails, it releases the codecs and muxer it made. Callers then
 * pass frames through encodeFrame, or render into inputSurface and call drainSurfaceFrames, and
 * pass audio through writeAudioSamples. Each of these ends in drain, which registers tracks when
 * formats arrive and either writes samples or keeps copies until startMuxer. finish must follow
 * the last input, and release frees everything afterwards or after a failure.
 */
package com.lanlavel.export

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.Surface
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The MediaCodec/MediaMuxer encoder of a video export: video frames come either through the
 * encoder's input [Surface] (the GPU renders into it) or as YUV 4:2:0 planes through its input
 * buffers; audio comes as interleaved 16-bit PCM (48 kHz stereo unless told otherwise) and is
 * encoded to AAC; both are muxed into an MP4 written to
 * [output]. Muxing starts once every track has its format; samples encoded before that wait.
 */
class MediaCodecExporter(
    output: FileDescriptor,
    private val codec: ExportCodec,
    private val width: Int,
    private val height: Int,
    fps: Double,
    bitrateBps: Int,
    colorMetadata: ColorMetadata?,
    includeAudio: Boolean,
    useSurface: Boolean,
    private val audioSampleRate: Int = AUDIO_SAMPLE_RATE,
    private val audioChannels: Int = AUDIO_CHANNELS
) {
    /**
     * Both values are in megabits per second: the encoder's bps range is divided by 1,000,000, so
     * an upper limit of 64,000,000 bps becomes 64.0.
     */
    data class CodecInfo(val minBitrateMbps: Double, val maxBitrateMbps: Double)

    companion object {
        private const val TAG = "MediaCodecExporter"
        /**
         * Every dequeue waits up to 10 ms. At end of stream, drain gives up after 101 empty polls,
         * which is roughly one second of waiting.
         */
        private const val TIMEOUT_US = 10_000L
        const val AUDIO_SAMPLE_RATE = 48000
        const val AUDIO_CHANNELS = 2
        private const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val AUDIO_BITRATE = 256_000

        /** Bitrate range of the device's encoder for [codec] at this size, or null without one. */
        fun getCodecInfo(codec: ExportCodec, width: Int, height: Int): CodecInfo? {
            // A codec with no MIME type cannot use MediaCodec, so it has no range.
            val mime = codec.mimeType ?: return null
            // Takes the first encoder in list order that supports the MIME type (compared
            // case-insensitively) and accepts this width and height.
            val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } &&
                    info.getCapabilitiesForType(mime).videoCapabilities?.isSizeSupported(width, height) == true
            } ?: return null
            // videoCapabilities cannot be null here, because the filter above required
            // isSizeSupported on it to be true.
            val range = info.getCapabilitiesForType(mime).videoCapabilities.bitrateRange
            return CodecInfo(range.lower / 1_000_000.0, range.upper / 1_000_000.0)
        }

        /**
         * The list is scanned on the first call only, and the result, null included, is cached in
         * the companion for every later call.
         */
        private val apvEncoder: String? by lazy {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                info.isEncoder && info.isHardwareAccelerated &&
                    info.supportedTypes.any { it.equals(ExportCodec.APV.mimeType, ignoreCase = true) }
            }?.name
        }

        /** Name of a hardware APV encoder on this device, or null; looked up once. */
        fun findHardwareApvEncoder(): String? = apvEncoder
    }

    /**
     * Created before init runs, so the failure paths in init release it along with the encoders.
     */
    private val muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val videoEncoder: MediaCodec
    private val audioEncoder: MediaCodec?
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxerStarted = false
    /**
     * Encoded samples that arrive before the muxer starts, each tagged as video (true) or audio
     * and copied out of the codec's buffer; startMuxer writes them in arrival order.
     */
    private val pendingSamples = mutableListOf<Triple<Boolean, ByteBuffer, MediaCodec.BufferInfo>>()
    /**
     * The length of one frame, rounded down: 30 fps gives 33,333 µs. finish uses it only to time
     * the video end-of-stream buffer.
     */
    private val frameDurationUs = (1_000_000.0 / fps).toLong()
    /**
     * The colour format the encoder accepted. encodeFrame uses it to decide how to lay out the
     * planes.
     */
    private var inputColorFormat = 0

    /** The encoder's input surface when it was built for surface input, else null. */
    val inputSurface: Surface?

    /** Bytes written to the muxer so far. */
    var encodedBytes = 0L
        private set

    init {
        val mime = codec.mimeType ?: throw IllegalArgumentException("${codec.displayName} is not a MediaCodec format")
        videoEncoder = MediaCodec.createEncoderByType(mime)
        val base = MediaFormat.createVideoFormat(mime, width, height).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
            // The frame rate key takes a whole number, so 29.97 becomes 29, and anything below 1
            // becomes 1.
            setInteger(MediaFormat.KEY_FRAME_RATE, fps.toInt().coerceAtLeast(1))
            // Asks for one key frame per second of video.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        // Surface input offers only the surface format. Buffer input tries flexible 4:2:0 first
        // and planar 4:2:0 second.
        val colorFormats = if (useSurface) {
            listOf(ColorFormatAttempt(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, "surface"))
        } else {
            listOf(
                ColorFormatAttempt(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, "YUV420 flexible"),
                ColorFormatAttempt(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, "YUV420 planar")
            )
        }
        // Each colour format is tried first with the colour description, then without it
        val attempts = colorFormats.flatMap { color ->
            val plain = MediaFormat(base).apply { setInteger(MediaFormat.KEY_COLOR_FORMAT, color.format) }
            // This is a copy, so plain keeps no colour keys. When colorMetadata is null, described
            // equals plain, and the same format is tried twice.
            val described = MediaFormat(plain).apply {
                colorMetadata?.let {
                    setInteger(MediaFormat.KEY_COLOR_STANDARD, it.colorStandard)
                    setInteger(MediaFormat.KEY_COLOR_TRANSFER, it.colorTransfer)
                    setInteger(MediaFormat.KEY_COLOR_RANGE, it.colorRange)
                }
            }
            // For buffer input the order becomes: flexible with metadata, flexible, planar with
            // metadata, planar.
            listOf(FallbackAttempt("${color.desc} with colour metadata", described), FallbackAttempt(color.desc, plain))
        }
        // firstOrNull stops at the first format that configure accepts, and only that format's
        // colour format is stored.
        val configured = attempts.firstOrNull { attempt ->
            try {
                videoEncoder.configure(attempt.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                inputColorFormat = attempt.format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                true
            } catch (e: Exception) {
                Log.w(TAG, "Encoder refused ${attempt.desc}: ${e.message}")
                // reset returns the codec to its uninitialised state, so the next attempt can call
                // configure again.
                videoEncoder.reset()
                false
            }
        } ?: run {
            // No attempt worked, so the encoder and muxer are released before throwing.
            videoEncoder.release()
            muxer.release()
            throw IllegalStateException("No ${codec.displayName} encoder format for ${width}x$height")
        }
        Log.i(TAG, "Video encoder configured: ${configured.desc}")
        // The input surface has to be created after configure and before start.
        inputSurface = if (useSurface) videoEncoder.createInputSurface() else null
        videoEncoder.start()

        // If the audio setup fails, the surface, video encoder and muxer are released and the
        // exception is rethrown. With includeAudio false, audioEncoder stays null.
        audioEncoder = try {
            if (includeAudio) {
                MediaCodec.createEncoderByType(AUDIO_MIME).apply {
                    // The rate and channel count here must match the PCM given to
                    // writeAudioSamples, which uses the same two values to compute timestamps.
                    val format = MediaFormat.createAudioFormat(AUDIO_MIME, audioSampleRate, audioChannels).apply {
                        setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    }
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            } else null
        } catch (e: Exception) {
            inputSurface?.release()
            runCatching { videoEncoder.stop() }
            videoEncoder.release()
            muxer.release()
            throw e
        }
    }

    /**
     * Copies each tightly packed source plane into the image plane with absolute puts at rowStride
     * and pixelStride steps from the plane's start. Chroma planes round up, so a width of 1921
     * gives 961 chroma columns.
     */
    private fun writeImage(image: Image, y: ByteArray, cb: ByteArray, cr: ByteArray) {
        listOf(y, cb, cr).forEachIndexed { p, src ->
            val plane = image.planes[p]
            val w = if (p == 0) width else (width + 1) / 2
            val h = if (p == 0) height else (height + 1) / 2
            val buf = plane.buffer
            val base = buf.position()
            for (row in 0 until h) for (col in 0 until w) {
                buf.put(base + row * plane.rowStride + col * plane.pixelStride, src[row * w + col])
            }
        }
    }

    /** Encodes one frame given as 8-bit Y, Cb and Cr planes (4:2:0) at [presentationTimeUs]. */
    fun encodeFrame(y: ByteArray, cb: ByteArray, cr: ByteArray, presentationTimeUs: Long) {
        // While no input buffer is free, output is drained, since pending output can hold back
        // input. There is no limit on retries.
        var index = videoEncoder.dequeueInputBuffer(TIMEOUT_US)
        while (index < 0) {
            drain(videoEncoder, isVideo = true, endOfStream = false)
            index = videoEncoder.dequeueInputBuffer(TIMEOUT_US)
        }
        // Flexible 4:2:0 is written plane by plane following the encoder's strides; a codec that
        // gives no image for the buffer takes it as NV12: Cb and Cr interleaved after Y
        val planar = inputColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        // Planar input skips the image and is written as one contiguous buffer.
        val image = if (planar) null else videoEncoder.getInputImage(index)
        if (image != null) {
            writeImage(image, y, cb, cr)
            // The queued size is the nominal 4:2:0 size, whatever the strides: 1920×1080 gives
            // 3,110,400 bytes.
            videoEncoder.queueInputBuffer(index, 0, width * height * 3 / 2, presentationTimeUs, 0)
        } else {
            val buffer = videoEncoder.getInputBuffer(index)!!
            buffer.clear()
            buffer.put(y)
            if (planar) {
                buffer.put(cb).put(cr)
            } else {
                // Writes Cb and Cr alternately (cb[0], cr[0], cb[1], …). The planar branch above
                // writes all of Cb, then all of Cr.
                for (i in cb.indices) buffer.put(cb[i]).put(cr[i])
            }
            // The size is the number of bytes actually written, taken from the buffer's position.
            videoEncoder.queueInputBuffer(index, 0, buffer.position(), presentationTimeUs, 0)
        }
        // Draining after each frame collects output early, so tracks are added and the muxer can
        // start as soon as possible.
        drain(videoEncoder, isVideo = true, endOfStream = false)
    }

    /** Collects what the encoder made so far of the frames rendered into [inputSurface]. */
    fun drainSurfaceFrames() = drain(videoEncoder, isVideo = true, endOfStream = false)

    /** Encodes interleaved 16-bit PCM starting at [timestampUs]. */
    fun writeAudioSamples(samples: ShortArray, timestampUs: Long) {
        // Without an audio encoder, the samples are dropped.
        val encoder = audioEncoder ?: return
        var offset = 0
        while (offset < samples.size) {
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            // With no input buffer free, output is drained and the same offset is tried again.
            if (index < 0) {
                drain(encoder, isVideo = false, endOfStream = false)
                continue
            }
            // Little-endian order is set on the buffer, and asShortBuffer uses that order for the
            // shorts it writes.
            val buffer = encoder.getInputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN)
            buffer.clear()
            // The count is rounded down to whole frames across all channels. A 4096-byte buffer in
            // stereo takes 4096 / 2 / 2 × 2 = 2048 shorts.
            val count = minOf(samples.size - offset, buffer.remaining() / 2 / audioChannels * audioChannels)
            buffer.asShortBuffer().put(samples, offset, count)
            // The timestamp comes from the frame offset, not from the short offset. An offset of
            // 2048 shorts in stereo is 1024 frames, and 1024 × 1,000,000 / 48000 = 21,333 µs past
            // timestampUs.
            val ptsUs = timestampUs + offset / audioChannels * 1_000_000L / audioSampleRate
            encoder.queueInputBuffer(index, 0, count * 2, ptsUs, 0)
            offset += count
            drain(encoder, isVideo = false, endOfStream = false)
        }
    }

    /** Ends both streams, writes what is left and closes the file. */
    fun finish(lastFrameTimeUs: Long) {
        // Surface input ends through signalEndOfInputStream. Buffer input queues an empty buffer
        // flagged end of stream, timed one frame after the last frame. If no buffer frees within
        // the timeout, nothing is queued, and the drain below stops at its idle limit instead of
        // at the flag.
        if (inputSurface != null) {
            videoEncoder.signalEndOfInputStream()
        } else {
            val index = videoEncoder.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                videoEncoder.queueInputBuffer(index, 0, 0, lastFrameTimeUs + frameDurationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
        }
        // Video is drained to its end before audio gets its end-of-stream buffer.
        drain(videoEncoder, isVideo = true, endOfStream = true)
        audioEncoder?.let { encoder ->
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) encoder.queueInputBuffer(index, 0, 0, lastFrameTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(encoder, isVideo = false, endOfStream = true)
        }
        // If the formats never completed the start condition in drain, the muxer is started here
        // with video alone. Pending audio is then skipped by write, because audioTrack is still
        // -1.
        if (!muxerStarted) {
            if (videoTrack < 0) throw IllegalStateException("The encoder produced no video")
            startMuxer()
        }
        // stop completes the file. The muxer itself is released only by release.
        muxer.stop()
    }

    /**
     * Each stop call is wrapped in runCatching, so release works after finish, after a failure, or
     * on its own.
     */
    fun release() {
        inputSurface?.release()
        runCatching { videoEncoder.stop() }
        videoEncoder.release()
        audioEncoder?.let { runCatching { it.stop() }; it.release() }
        runCatching { muxer.release() }
    }

    private fun drain(encoder: MediaCodec, isVideo: Boolean, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        var idleTries = 0
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Without end of stream there is nothing more to collect now; at the end the
                    // encoder is waited for, a bounded number of times
                    if (!endOfStream || ++idleTries > 100) return
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track index comes from the format the encoder reports at this point.
                    if (isVideo) videoTrack = muxer.addTrack(encoder.outputFormat)
                    else audioTrack = muxer.addTrack(encoder.outputFormat)
                    // The muxer starts once video has a track and audio either has one or was
                    // never set up.
                    if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) startMuxer()
                }
                index >= 0 -> {
                    val data = encoder.getOutputBuffer(index)!!
                    // Codec config buffers are not written as samples; the muxer takes that data
                    // from the track format given to addTrack.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0) {
                        // Limits the buffer to this sample's bytes, so both paths below read only
                        // those bytes.
                        data.position(info.offset).limit(info.offset + info.size)
                        if (muxerStarted) {
                            write(isVideo, data, info)
                        } else {
                            // The bytes are copied because the output buffer goes back to the
                            // codec at releaseOutputBuffer below. The copy's info starts at offset
                            // 0.
                            val copy = ByteBuffer.allocate(info.size).put(data).apply { flip() }
                            val copyInfo = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                            pendingSamples.add(Triple(isVideo, copy, copyInfo))
                        }
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // The end-of-stream flag is the normal way a final drain ends.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun startMuxer() {
        // The muxer has to be started before any writeSampleData call, which is why the pending
        // samples are written only after this.
        muxer.start()
        muxerStarted = true
        pendingSamples.forEach { (isVideo, data, info) -> write(isVideo, data, info) }
        pendingSamples.clear()
    }

    private fun write(isVideo: Boolean, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        val track = if (isVideo) videoTrack else audioTrack
        // Samples for a track that was never added are dropped.
        if (track < 0) return
        muxer.writeSampleData(track, data, info)
        // Counts only the sample payload given to the muxer, not the container's overhead.
        encodedBytes += info.size
    }
}
