package com.ixtato.player.playback

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Holds the current decoded video frame as a Compose [ImageBitmap], fed by vlcj's callback
 * video surface (RV32 / BGRA).
 *
 * Two native bitmaps are kept and alternated, so the bitmap being *drawn* this frame is
 * not the one being *written* next frame (the lock is held only around the pixel copy).
 */
class VideoFrames {
    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    val frame: StateFlow<ImageBitmap?> = _frame.asStateFlow()

    /** Decoded video dimensions (0 until the first frame arrives). */
    @Volatile var displayWidth = 0
        private set
    @Volatile var displayHeight = 0
        private set

    /** Time of the last produced frame (0 after a clear or a new stream). */
    @Volatile var lastFrameAtMs = 0L
        private set

    // Bumped by every produced frame (render thread); compared against [streamStartCount] to tell
    // whether the frame held belongs to the current stream.
    @Volatile var frameCount = 0L
        private set
    @Volatile private var streamStartCount = 0L
    /**
     * True only after at least one frame has arrived since the last clear or startNewStream.
     */
    val hasNewFrame get() = frameCount > streamStartCount

    private var bitmaps = arrayOfNulls<Bitmap>(2)
    private var turn = 0
    private var bytes = ByteArray(0)

    // Held while pixels are copied into a bitmap and while the bitmaps are swapped.
    val lock = Any()

    /** Drops the current frame and starts counting frames for a new stream. */
    fun clear() {
        _frame.value = null
        lastFrameAtMs = 0L
        // Frames counted from here on belong to the new stream, so hasNewFrame turns false until
        // one arrives.
        streamStartCount = frameCount
    }

    /** Starts counting frames for a new stream while keeping the held picture. */
    fun startNewStream() {
        lastFrameAtMs = 0L
        streamStartCount = frameCount
    }

    /** Drops the held picture, but only while no frame of the current stream exists yet. */
    fun dropHeldFrame() {
        // Keeps a frame that already belongs to the current stream.
        if (!hasNewFrame) _frame.value = null
    }

    /** The callback surface to attach to a media player. */
    internal fun surface(): CallbackVideoSurface = CallbackVideoSurface(
        object : BufferFormatCallback {
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                val info = ImageInfo(sourceWidth, sourceHeight, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                // Rebuild both buffers outside the shared lock (allocPixels is the heavy part);
                // the lock is held only for the pointer swap.
                val fresh = arrayOfNulls<Bitmap>(2)
                for (i in fresh.indices) fresh[i] = Bitmap().also { it.allocPixels(info) }
                synchronized(lock) { bitmaps = fresh }
                // Four bytes per pixel for RV32, e.g. 1920 × 1080 gives 8,294,400 bytes.
                bytes = ByteArray(sourceWidth * sourceHeight * 4)
                return RV32BufferFormat(sourceWidth, sourceHeight)
            }
            override fun allocatedBuffers(buffers: Array<ByteBuffer>) = Unit
        },
        { mp, buffers, _ ->
            val buf = buffers[0]
            // The buffer's byte count can differ from width × height × 4 when vlcj pads rows, so
            // the copy target is resized to match it.
            if (bytes.size != buf.remaining()) bytes = ByteArray(buf.remaining())
            buf.get(bytes)
            // Rewound so the native buffer is read from the start on the next frame.
            buf.rewind()
            // No frame is produced until getBufferFormat has allocated the bitmaps.
            val bmp = bitmaps[turn] ?: return@CallbackVideoSurface
            synchronized(lock) { bmp.installPixels(bytes) }
            // Alternates between the two bitmaps, so the one just published is not overwritten by
            // the next frame.
            turn = 1 - turn
            mp.video().videoDimension()?.let { d ->
                displayWidth = d.width
                displayHeight = d.height
            }
            lastFrameAtMs = System.currentTimeMillis()
            frameCount++
            _frame.value = bmp.asComposeImageBitmap()
        },
        true,
        VideoSurfaceAdapters.getVideoSurfaceAdapter()
    )
}
