package com.lanlavel.stubs

import android.media.MediaCodec
import android.view.Surface
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-in for the input surface of a device's video encoder (`MediaCodec.createInputSurface`),
 * which Robolectric's ShadowMediaCodec lacks. It is Robolectric's MediaCodec shadow plus a Surface
 * per encoder: the native library's stand-in hands each frame it renders "into" that Surface
 * ([frameRendered]: RGBA bytes and the presentation time), and this queues the bytes as the
 * encoder's next input buffer, as a device's surface feeds its encoder. `signalEndOfInputStream`
 * queues the end of stream. Registered by the tests and the start (robolectric.properties), never
 * by the app.
 */
@Implements(MediaCodec::class)
class EncoderInputSurface : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var lastPtsUs = 0L

    @Implementation
    protected fun createInputSurface(): Surface = Surface().also { encoders[it] = this }

    @Implementation
    protected fun signalEndOfInputStream() {
        queue(ByteArray(0), lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun queue(bytes: ByteArray, ptsUs: Long, flags: Int): Boolean {
        val index = codec.dequeueInputBuffer(10_000)
        if (index < 0) return false
        codec.getInputBuffer(index)!!.apply { clear(); put(bytes) }
        codec.queueInputBuffer(index, 0, bytes.size, ptsUs, flags)
        lastPtsUs = ptsUs
        return true
    }

    companion object {
        private val encoders = Collections.synchronizedMap(WeakHashMap<Surface, EncoderInputSurface>())

        /**
         * Called by the native stand-in for each frame rendered into [surface]; false when the
         * surface belongs to no encoder or the encoder has no free input buffer.
         */
        @JvmStatic
        fun frameRendered(surface: Surface, rgba: ByteArray, presentationTimeNs: Long): Boolean =
            encoders[surface]?.queue(rgba, presentationTimeNs / 1000, 0) ?: false
    }
}
