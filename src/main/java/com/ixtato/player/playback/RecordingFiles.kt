package com.ixtato.player.playback

import com.ixtato.player.data.RecordingPlan
import com.ixtato.player.data.SmbConfig
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import jcifs.CIFSContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile

/**
 * File access helpers for recordings on local, SMB and content paths.
 */
object RecordingFiles {
    /** Content-provider access, set from outside. */
    interface ContentFiles {
        fun exists(uri: String): Boolean?
        fun size(uri: String): Long?
        fun delete(uri: String)
    }

    /**
     * Volatile so an assignment on one thread is seen by others; while null, content deletes do
     * nothing, exists returns null and size returns the stored value.
     */
    @Volatile
    var content: ContentFiles? = null

    fun isSmb(path: String) = path.startsWith("smb://", ignoreCase = true)
    fun isContent(path: String) = path.startsWith("content://", ignoreCase = true)

    private fun context(c: SmbConfig): CIFSContext {
        val base = SingletonContext.getInstance()
        return if (c.user.isNotBlank()) {
            // Uses an empty domain; with a blank user the shared default context is returned
            // without credentials.
            base.withCredentials(NtlmPasswordAuthenticator("", c.user, c.pass))
        } else {
            base
        }
    }

    /** Delete a recording's file (local, smb, or content). Best-effort. */
    fun delete(path: String, smb: SmbConfig?) {
        // Any exception is swallowed, and an SMB path with no config is skipped without effect.
        runCatching {
            when {
                isSmb(path) -> if (smb != null) SmbFile(path, context(smb)).delete()
                isContent(path) -> content?.delete(path)
                else -> File(path).delete()
            }
        }
    }

    /** Whether the file exists; null when it cannot be checked (SMB). */
    fun exists(path: String): Boolean? = when {
        isSmb(path) -> null
        isContent(path) -> runCatching { content?.exists(path) }.getOrNull()
        else -> File(path).isFile
    }

    /** Actual file size for local/content paths, falling back to the stored size. */
    fun size(path: String, stored: Long): Long = when {
        isSmb(path) -> stored
        // A failed, null, zero or negative provider result falls back: a reported size of 0 with
        // stored 5000 gives 5000.
        isContent(path) -> runCatching { content?.size(path) }.getOrNull()?.takeIf { it > 0L } ?: stored
        else -> File(path).let { if (it.isFile) it.length() else stored }
    }

    /** Writes recording parts into a local folder. */
    class FolderPlace(
        private val dir: File,
        override val partLimit: Long = Long.MAX_VALUE,
        private val goneCheck: () -> Boolean = { !dir.isDirectory && !dir.mkdirs() },
        override val notice: Int? = null,
    ) : LiveRecorder.Place {
        override fun create(name: String): LiveRecorder.Opened {
            // Checked on each create, since the folder may have vanished after construction.
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot make $dir")
            val f = File(dir, RecordingPlan.unique(name) { File(dir, it).exists() })
            return LiveRecorder.Opened(f.absolutePath, BufferedOutputStream(FileOutputStream(f), 256 * 1024))
        }

        // A check that throws counts as gone.
        override fun gone(): Boolean = runCatching { goneCheck() }.getOrDefault(true)
    }

    class SmbPlace(private val c: SmbConfig) : LiveRecorder.Place {
        override fun create(name: String): LiveRecorder.Opened {
            val ctx = context(c)
            fun url(n: String) = c.urlFor(n)
            // A failed existence check counts the name as free, so an unreachable share does not
            // block naming.
            val unique = RecordingPlan.unique(name) { n ->
                runCatching { SmbFile(url(n), ctx).exists() }.getOrDefault(false)
            }
            val f = SmbFile(url(unique), ctx)
            f.parent?.let {
                // Create the parent folder when it is missing; failures are ignored.
                runCatching {
                    val dir = SmbFile(it, ctx)
                    if (!dir.exists()) dir.mkdirs()
                }
            }
            return LiveRecorder.Opened(c.urlFor(unique), BufferedOutputStream(f.outputStream, 256 * 1024))
        }
    }
}
