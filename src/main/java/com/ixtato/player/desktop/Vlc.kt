package com.ixtato.player.desktop

import com.sun.jna.NativeLibrary
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

object Vlc {
    /**
     * Resolved once. It is null when the app runs without the packaged resources directory or when
     * no libvlc library sits in its vlc folder.
     */
    val bundledDir: File? by lazy {
        val res = System.getProperty("compose.application.resources.dir") ?: return@lazy null
        File(res, "vlc").takeIf { File(it, "libvlc.dll").isFile || File(it, "libvlc.so").isFile }
    }

    fun init() {
        bundledDir?.let {
            // Must run before the first libVLC load; otherwise the system library search path is
            // used.
            NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), it.absolutePath)
        }
    }

    /**
     * A libVLC instance with [baseArgs] and [extra]; loads libVLC first ([init]). On Linux vlcj's
     * discovery points VLC_PLUGIN_PATH at the folder libVLC reads anyway, which registers every
     * plugin twice (a refused stream is then asked for twice per module); the system library is
     * found without it.
     */
    fun newFactory(extra: List<String> = emptyList()): MediaPlayerFactory {
        init()
        return MediaPlayerFactory(if (RuntimeUtil.isNix()) null else NativeDiscovery(), baseArgs + extra)
    }

    /**
     * Arguments every VLC player in this app shares: no title overlay, no
     * snapshot preview, no OSD.
     */
    val baseArgs: List<String> = listOf(
        "--no-video-title-show",
        "--no-snapshot-preview",
        "--no-osd",
    )

    /**
     * Stays -1 until warm-up finishes, whether it succeeded or not.
     */
    @Volatile
    var initMs: Long = -1
        private set

    /**
     * How the plugin cache (plugins.dat) was handled during warm-up:
     *  - "used":    plugins.dat was already present and was reused.
     *  - "written": the plugins folder was writable and the cache was reset
     *               and written by this run.
     *  - "none":    no cache was used or written (e.g. a read-only or unknown
     *               plugins folder).
     *  - "error":   MediaPlayerFactory could not be created at all.
     */
    @Volatile
    var pluginCache: String = "?"
        private set

    private val done = CountDownLatch(1)
    /**
     * Guards against a second warm-up thread when warmUp is called more than once.
     */
    private val started = AtomicBoolean(false)

    // Holds on to the warmed-up factory.
    @Volatile
    private var keeper: MediaPlayerFactory? = null

    private fun pluginsDir(): File? {
        bundledDir?.let { bundled ->
            File(bundled, "plugins").takeIf { it.isDirectory }?.let { return it }
        }
        // Used only when no bundled plugins folder exists; the first existing directory wins.
        return listOf(
            "/usr/lib/x86_64-linux-gnu/vlc/plugins",
            "/usr/lib/vlc/plugins",
            "/usr/lib64/vlc/plugins",
        ).map(::File).firstOrNull { it.isDirectory }
    }

    /**
     * Starts libVLC's first initialisation on a background thread, once, so
     * that it can finish before a player screen needs it.
     */
    fun warmUp() {
        // Only the first caller starts the thread; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        Thread(
            {
                val t0 = System.nanoTime()
                val plugins = pluginsDir()
                val cached = plugins?.let { File(it, "plugins.dat").isFile } ?: false
                // The writability check is made only when no cache exists yet, and an exception
                // during the check counts as not writable.
                val writable = plugins?.takeIf { !cached }?.let {
                    runCatching { Files.isWritable(it.toPath()) }.getOrDefault(false)
                } ?: false
                try {
                    // On a writable plugins folder without a cache, have libVLC
                    // rebuild plugins.dat so later launches can reuse it.
                    keeper = newFactory(
                        listOfNotNull(
                            "--reset-plugins-cache".takeIf { writable },
                        )
                    )
                    // "written" is reported only if plugins.dat actually exists once the factory
                    // is built.
                    pluginCache = when {
                        cached -> "used"
                        writable && File(plugins, "plugins.dat").isFile -> "written"
                        else -> "none"
                    }
                } catch (t: Throwable) {
                    pluginCache = "error"
                    System.err.println("libVLC failed to start: $t")
                } finally {
                    initMs = (System.nanoTime() - t0) / 1_000_000
                    System.out.println("libVLC ready in $initMs ms (plugin cache: $pluginCache, ${plugins ?: "plugins folder unknown"})")
                    // Counted down in finally, so awaitReady also returns after a failure; callers
                    // should check pluginCache for "error".
                    done.countDown()
                }
            },
            "ixtato-vlc-warmup",
        ).apply { isDaemon = true }.start()
    }

    /**
     * Starts the warm-up (idempotent) and blocks the calling thread until it
     * has completed.
     */
    fun awaitReady() {
        warmUp()
        // Blocks with no timeout until the warm-up thread finishes.
        done.await()
    }
}
