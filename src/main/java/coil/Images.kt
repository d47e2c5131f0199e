package coil

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.ixtato.player.core.net.Ipv4FirstDns
import com.ixtato.player.ui.LogoMatte
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image

/** Image pipeline: an LRU memory cache of decoded bitmaps keyed by URL and
 *  decode step, single-flight loads, an on-disk cache of raw bytes, and
 *  separate fetch budgets for visible loads and warming. */
object Images {

    /** Side (px) decoded when callers pass no box (boxW/boxH = 0). */
    const val DEFAULT_SIDE = 720

    /** Largest decode step. */
    const val MAX_SIDE = 1920

    /** Decode sides; every bitmap in memory is keyed by one of these. */
    internal val STEPS = intArrayOf(240, 360, 480, 600, 720, 960, 1280, 1600, 1920)

    // Memory cache budget (decoded ARGB bytes) and disk cache limits.
    private const val MEM_BUDGET = 100_663_296L // 96 MB
    private const val DISK_BUDGET = 512L * 1024 * 1024
    private const val DISK_LOW = 384L * 1024 * 1024

    lateinit var dir: File
        private set
    private val http = OkHttpClient.Builder()
        .dns(Ipv4FirstDns)
        .dispatcher(
            Dispatcher().apply {
                // These dispatcher caps sit above the screen (8) and warm (3) permits combined, so
                // the semaphores are the limits that actually apply.
                maxRequests = 32
                maxRequestsPerHost = 16
            },
        )
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Concurrency caps for network fetches, passed to [bytes]. */
    internal val screen = Semaphore(8)
    internal val warm = Semaphore(3)

    /** Loads in progress, keyed like the memory cache, so concurrent
     *  requests share one. A failed URL is not retried for
     *  [FAILED_PAUSE_MS]. */
    private val inFlight = ConcurrentHashMap<String, Deferred<ImageBitmap?>>()
    private val failedAt = ConcurrentHashMap<String, Long>()
    private const val FAILED_PAUSE_MS = 60_000L

    private val memory =
        object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
            var bytes = 0L
            // The map is in access order, so the eldest entry is the least recently used. At most
            // one entry is dropped per insertion, so the total can stay above MEM_BUDGET until
            // later puts bring it down.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
                if (bytes <= MEM_BUDGET) return false
                // Four bytes per pixel, matching the count added in remember.
                bytes -= eldest.value.width.toLong() * eldest.value.height * 4
                return true
            }
        }

    /** w<<32 | h of every decoded url. */
    private val dims = ConcurrentHashMap<String, Long>()

    /** Memory-cache key; matted logos are stored apart from plain decodes. */
    private fun key(url: String, step: Int, logo: Boolean = false): String =
        if (logo) "$url#$step#logo2" else "$url#$step"

    fun init(cacheDir: File) {
        // Trimming runs on a daemon thread so that init returns immediately and the thread does
        // not keep the process alive.
        dir = File(cacheDir, "images").apply { mkdirs() }
        Thread({
            trimDisk()
        }, "ixtato-image-trim").apply { isDaemon = true }.start()
    }

    /** Memory-only lookup: the largest cached step for [url]. */
    fun cached(url: String, logo: Boolean = false): ImageBitmap? {
        synchronized(memory) {
            for (i in STEPS.lastIndex downTo 0) {
                memory[key(url, STEPS[i], logo)]?.let { return it }
            }
            return null
        }
    }

    /** Memory-only lookup at the step a boxW×boxH box needs; null while the
     *  image's size is unknown. */
    fun cached(url: String, boxW: Int, boxH: Int, logo: Boolean = false): ImageBitmap? {
        val d = dims[url] ?: return null
        return synchronized(memory) {
            memory[
                key(url, stepFor((d ushr 32).toInt(), (d and 0xffffffffL).toInt(), boxW, boxH), logo)
            ]
        }
    }

    /** Whether [img] has enough pixels to cover a boxW×boxH box. */
    fun sharpEnough(img: ImageBitmap, url: String, boxW: Int, boxH: Int): Boolean {
        val had = max(img.width, img.height)
        val d = dims[url] ?: return had >= sideFor(0, 0, boxW, boxH)
        val w = (d ushr 32).toInt()
        val h = (d and 0xffffffffL).toInt()
        // An image smaller than its step can never reach that step, so its own longer side counts
        // as sharp enough.
        return had >= min(stepFor(w, h, boxW, boxH), max(w, h))
    }

    private fun remember(k: String, img: ImageBitmap) =
        synchronized(memory) {
            // When a key is replaced, subtract the old bitmap's size first so bytes matches the
            // map's contents.
            memory[k]?.let { memory.bytes -= it.width.toLong() * it.height * 4 }
            memory.bytes += img.width.toLong() * img.height * 4
            memory[k] = img
        }

    /** Side to decode for a caller painting a boxW×boxH rect of a w×h
     *  image: the image scaled so it covers the box, never above its own
     *  size. Ceil-rounded so the bitmap is never a pixel short. */
    internal fun sideFor(w: Int, h: Int, boxW: Int, boxH: Int): Int =
        when {
            boxW <= 0 && boxH <= 0 -> DEFAULT_SIDE
            w > 0 && h > 0 -> {
                // Use the larger of the two ratios so the scaled image covers the whole box,
                // capped at 1.0 so it is never upscaled. For example, a 2000×1000 image in a
                // 400×400 box gives inv = max(0.2, 0.4) = 0.4 and a side of 800, which stepFor
                // rounds up to 960.
                val inv = min(max(boxW.toDouble() / w, boxH.toDouble() / h), 1.0)
                // The 1e-6 keeps an exact product such as 800.0000001 from rounding up to 801.
                kotlin.math.ceil(max(w, h) * inv - 1e-6).toInt().coerceAtLeast(1)
            }
            // Unknown image geometry: square-within-box worst case.
            else -> max(boxW, boxH)
        }

    internal fun stepFor(w: Int, h: Int, boxW: Int, boxH: Int): Int {
        val want = sideFor(w, h, boxW, boxH)
        return STEPS.firstOrNull { it >= want } ?: MAX_SIDE
    }

    /** On-disk location for [url]'s raw bytes, named by the URL's SHA-1. */
    fun fileFor(url: String): File {
        val h = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, h)
    }

    // ─── load ───────────────────────────────────────────────────────────

    /** Loads [url] decoded for a boxW×boxH box (px); no box means
     *  [DEFAULT_SIDE]. Returns null if the image could not be loaded. */
    suspend fun load(url: String, boxW: Int = 0, boxH: Int = 0, logo: Boolean = false): ImageBitmap? {
        cached(url, boxW, boxH, logo)?.let { return it }
        // A URL that failed less than FAILED_PAUSE_MS ago returns null at once without a fetch; an
        // older failure mark is cleared so this call tries again.
        failedAt[url]?.let { if (System.currentTimeMillis() - it < FAILED_PAUSE_MS) return null else failedAt.remove(url) }
        val side = sideFor(0, 0, boxW, boxH)
        val want = STEPS.firstOrNull { it >= side } ?: MAX_SIDE
        // The single-flight key uses the box's step, not the image's, because the image size may
        // not be known yet. Two callers with the same box and logo flag share one load.
        val flightKey = key(url, want, logo)
        val mine = CompletableDeferred<ImageBitmap?>()
        // If another load for this key is already running, wait for its result instead of starting
        // a second fetch.
        inFlight.putIfAbsent(flightKey, mine)?.let { return it.await() }

        try {
            val img = withContext(Dispatchers.IO, LoadCardImage(url, side, boxW, boxH, logo))
            if (img == null) failedAt[url] = System.currentTimeMillis()
            mine.complete(img)
            return img
        } catch (cause: CancellationException) {
            mine.complete(null)
            throw cause
        } catch (cause: Throwable) {
            failedAt[url] = System.currentTimeMillis()
            mine.complete(null)
            return null
        } finally {
            // Removed in every case so the next request after this one starts a fresh load.
            inFlight.remove(flightKey)
        }
    }

    suspend fun prefetch(url: String) {
        withContext(Dispatchers.IO, PrefetchBytes(url))
    }

    /** Raw bytes for [url]: from the disk cache, a local file, or a network
     *  fetch under a [pool] permit that is stored on disk via a temp file. */
    internal suspend fun bytes(url: String, pool: Semaphore, side: Int): ByteArray? {
        val src = sized(url, side)
        val f = fileFor(src)
        if (f.isFile && f.length() > 0L) {
            // The modification time serves as the LRU stamp for trimDisk.
            f.setLastModified(System.currentTimeMillis()) // LRU touch
            return f.readBytes()
        }
        if (url.startsWith("file:")) return File(URI(url)).takeIf { it.isFile }?.readBytes()
        if (!url.startsWith("http", true)) return File(url).takeIf { it.isFile }?.readBytes()
        // Only network fetches take a permit. Disk and local-file reads skip the pool.
        return pool.withPermit {
            fetch(src)?.let { b ->
                val tmp = File(dir, f.name + ".part")
                tmp.writeBytes(b)
                tmp.renameTo(f)
                b
            }
        }
    }

    // ─── decode helpers ─────────────────────────────────────────────────

    /** TMDB `original` URLs rewritten to w780, or w1280 when [side] is above
     *  780. Other URLs pass through. */
    internal fun sized(url: String, side: Int = DEFAULT_SIDE): String =
        url.replace(
            "image.tmdb.org/t/p/original/",
            "image.tmdb.org/t/p/" + if (side > 780) "w1280/" else "w780/",
        )

    /** Network fetch of [url]; cancelling the coroutine cancels the call. */
    internal suspend fun fetch(url: String): ByteArray? =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(Request.Builder().url(url).build())
            // The cancel hook is registered before enqueue, so a cancel that arrives at any point
            // after this stops the call.
            cont.invokeOnCancellation(CancelFetchCall(call))
            call.enqueue(FetchBodyCallback(cont))
        }

    /** Decodes [bytes] at the step a boxW×boxH box needs, records the
     *  image's size and caches the result. Logos are matted. */
    internal fun decode(url: String, bytes: ByteArray, boxW: Int, boxH: Int, logo: Boolean = false): ImageBitmap? {
        // Undecodable bodies resolve to null rather than throwing.
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        try {
            // Packs the width into the high 32 bits and the height into the low 32 bits. For
            // example, 1920×1080 is stored as (1920 shl 32) or 1080.
            dims[url] = (img.width.toLong() shl 32) or (img.height.toLong() and 0xffffffffL)
            val want = stepFor(img.width, img.height, boxW, boxH)
            // Another decode may already have stored this step. In that case reuse it and skip
            // scaling.
            synchronized(memory) {
                memory[key(url, want, logo)]
            }?.let {
                return it
            }

            val sized = if (logo) {
                matted(scaledBitmap(img, want)).asComposeImageBitmap()
            } else {
                scaled(img, want)
            }
            val magnetKey = key(url, want, logo)
            remember(magnetKey, sized)
            return sized
        } finally {
            // The skia Image is native memory. It is closed on every path, including the early
            // return.
            img.close()
        }
    }

    /** Runs [LogoMatte] over a logo's pixels and crops it to the bounds the
     *  matte returns. Returns [bmp] unchanged when it is empty, larger than
     *  1 MP, unreadable, or the matte declines. */
    internal fun matted(bmp: org.jetbrains.skia.Bitmap): org.jetbrains.skia.Bitmap {
        val w = bmp.width
        val h = bmp.height
        // Pixels are copied into an IntArray, so very large logos, over 1 MP (1,048,576 pixels),
        // are left unmatted.
        if (w <= 0 || h <= 0 || w.toLong() * h > 1_048_576L) return bmp
        val info = org.jetbrains.skia.ImageInfo(
            w,
            h,
            org.jetbrains.skia.ColorType.BGRA_8888,
            org.jetbrains.skia.ColorAlphaType.UNPREMUL,
        )
        // Reads unpremultiplied BGRA so the matte sees true colour values with alpha kept
        // separate.
        val raw = runCatching { bmp.readPixels(info, w * 4, 0, 0) }.getOrNull() ?: return bmp
        // BGRA bytes to ARGB ints.
        val px = IntArray(w * h) { i ->
            val o = i * 4
            ((raw[o + 3].toInt() and 0xff) shl 24) or
                ((raw[o + 2].toInt() and 0xff) shl 16) or
                ((raw[o + 1].toInt() and 0xff) shl 8) or
                (raw[o].toInt() and 0xff)
        }
        // Edits px in place; c is the crop rect (left, top, right, bottom).
        val c = LogoMatte.matte(px, w, h) ?: return bmp
        // Writes the ARGB ints back in BGRA byte order, which is the reverse of the unpacking
        // above.
        for (i in px.indices) {
            val v = px[i]
            val o = i * 4
            raw[o] = v.toByte()
            raw[o + 1] = (v shr 8).toByte()
            raw[o + 2] = (v shr 16).toByte()
            raw[o + 3] = (v ushr 24).toByte()
        }
        val out = org.jetbrains.skia.Bitmap()
        // The output is the size of the crop rect: right minus left by bottom minus top.
        out.allocPixels(
            org.jetbrains.skia.ImageInfo.makeN32Premul(
                c[2] - c[0],
                c[3] - c[1],
            ),
        )
        org.jetbrains.skia.Image.makeRaster(info, raw, w * 4).use { src ->
            org.jetbrains.skia.Canvas(out).use { g ->
                g.clear(0)
                // Drawing at the negative top-left offset puts the crop's corner at the origin.
                g.drawImage(src, -c[0].toFloat(), -c[1].toFloat())
            }
        }
        out.setImmutable()
        // The input is closed only here, when it is replaced; every early return hands it back
        // open.
        bmp.close()
        return out
    }

    internal fun scaled(img: Image, side: Int): ImageBitmap = scaledBitmap(img, side).asComposeImageBitmap()

    private fun scaledBitmap(img: Image, side: Int): org.jetbrains.skia.Bitmap {
        // Images already within [side] are copied as they are, never upscaled.
        val max = max(img.width, img.height)
        if (max <= side) return org.jetbrains.skia.Bitmap.makeFromImage(img)
        // For example, a 3000×2000 image at side 960 gives s = 0.32 and a 960×640 bitmap.
        val s = side.toFloat() / max
        // coerceAtLeast keeps very thin images from scaling to a zero-pixel side.
        val w = (img.width * s).toInt().coerceAtLeast(1)
        val h = (img.height * s).toInt().coerceAtLeast(1)
        // Downscale with linear filtering and linear mipmaps.
        return org.jetbrains.skia.Bitmap().apply {
            allocPixels(org.jetbrains.skia.ImageInfo.makeN32Premul(w, h))
            org.jetbrains.skia.Canvas(this).use { c ->
                c.drawImageRect(
                    img,
                    org.jetbrains.skia.Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                    org.jetbrains.skia.Rect.makeWH(w.toFloat(), h.toFloat()),
                    org.jetbrains.skia.FilterMipmap(
                        org.jetbrains.skia.FilterMode.LINEAR,
                        org.jetbrains.skia.MipmapMode.LINEAR,
                    ),
                    null,
                    true,
                )
            }
            setImmutable()
        }
    }

    private fun trimDisk() {
        val files = dir.listFiles()
            ?.filter { it.isFile }
            ?: return
        var total = files.sumOf { it.length() }
        // Nothing is trimmed until the total exceeds DISK_BUDGET. Files are then deleted in sorted
        // order until the total is at most DISK_LOW, which leaves a gap so the trim does not run
        // again soon after.
        if (total <= DISK_BUDGET) return
        files.sortedWith(OldestFileFirst<File>()).forEach {
            if (total <= DISK_LOW) return
            total -= it.length()
            it.delete()
        }
    }
}
