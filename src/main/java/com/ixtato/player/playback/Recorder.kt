package com.ixtato.player.playback

import android.content.Context
import com.ixtato.player.core.LocaleHelper
import com.ixtato.player.data.Graph
import java.io.File
import jcifs.context.SingletonContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide recording registry. Where a finished file lands is decided at
 * START time (`place`). A valid SMB config ⇒ record straight to the share;
 * otherwise local.
 */
object Recorder {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val active: StateFlow<List<LiveRecorder.Active>>
        get() = LiveRecorder.active

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** Set by [init]. */
    private lateinit var ctx: Context

    fun defaultDir(): File =
        File(File(System.getProperty("user.home") ?: ".", "Videos"), "M3UTool Recordings")

    /** User-set local folder, or the default. */
    fun localDir(): File =
        runCatching { runBlocking { Graph.recordings.folderNow() } }.getOrDefault("")
            .takeIf { it.isNotBlank() }?.let { File(it) } ?: defaultDir()

    /**
     * Live SMB config ⇒ SMB, else local folder, evaluated per START. The
     * local place reports itself unreachable when the folder's root is
     * missing or the folder can't be created.
     */
    private fun place(): LiveRecorder.Place {
        // A failed or throwing SMB lookup counts as no SMB, so recording falls back to the local
        // folder.
        val smb = runCatching { runBlocking { Graph.smb.snapshot() } }.getOrNull()
        if (smb?.valid == true) return RecordingFiles.SmbPlace(smb)

        val dir = localDir()
        // The unreachable check runs when asked, not here, so a drive that is unplugged after
        // START is still noticed; mkdirs also creates the folder on first use.
        return RecordingFiles.FolderPlace(dir, goneCheck = {
            dir.toPath().root?.toFile()?.exists() == false || (!dir.isDirectory && !dir.mkdirs())
        })
    }

    /** Starts recording; returns [LiveRecorder]'s result. */
    fun start(req: LiveRecorder.Request): String = LiveRecorder.start(req)

    fun stop(id: String) = LiveRecorder.stop(id)
    fun stopAll() = LiveRecorder.stopAll()

    fun init(context: Context) {
        ctx = context
        // Must run before any start, or LiveRecorder has no place to write to.
        LiveRecorder.placeFor = { place() }
        scope.launch {
            // tryEmit never suspends; once the 8-slot buffer is full and no collector keeps up,
            // further messages are dropped.
            LiveRecorder.messages.collect { _messages.tryEmit(LocaleHelper.localised(ctx).getString(it)) }
        }
        // Graceful end on app exit: stop live recordings and wait up to 5 s
        // for them to finish.
        // jcifs closes its share connections in a shutdown hook of its own, which would run
        // alongside this one and cut a recording on the share while it is saved; that hook is
        // taken off here and run at the end of this one.
        val smb = SingletonContext.getInstance()
        Runtime.getRuntime().removeShutdownHook(smb)
        Runtime.getRuntime().addShutdownHook(Thread {
            // With nothing recording, exit is not delayed at all.
            if (LiveRecorder.active.value.isEmpty()) return@Thread smb.run()
            LiveRecorder.stopAll()
            runCatching {
                // Shutdown waits at most 5 s; after the timeout, unfinished recordings are left as
                // they are and the process exits.
                runBlocking { withTimeoutOrNull(5_000) { LiveRecorder.awaitIdle() } }
            }
            smb.run()
        })
    }

    /** Usable bytes on the TARGET device, or null (SMB / unknown). */
    fun freeBytes(): Long? {
        val smb = runCatching { runBlocking { Graph.smb.snapshot() } }.getOrNull()
        if (smb?.valid == true) return null
        // Walk up to an EXISTING ancestor: the folder itself may not exist
        // yet, but its drive — and its free space — do.
        var d: File? = localDir()
        // Stops at the first existing ancestor; null when no ancestor exists, which makes the
        // result null.
        while (d != null && !d.exists()) d = d.parentFile
        // usableSpace reports 0 when the size can't be read, so 0 is mapped to null ("unknown")
        // instead of being shown as a full disk.
        return d?.usableSpace?.takeIf { it > 0 }
    }
}
