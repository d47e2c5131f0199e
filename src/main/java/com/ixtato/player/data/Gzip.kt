/*
 * Peeks at two leading bytes, decompressing only when they match the gzip magic.
 */
package com.ixtato.player.data

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/** Detects and transparently unwraps gzip (magic 1f 8b). */
object Gzip {
    private const val GZIP_IN_BUFFER = 64 * 1024

    fun unwrap(input: InputStream): InputStream {
        val buffered = if (input.markSupported()) input else BufferedInputStream(input, GZIP_IN_BUFFER)
        buffered.mark(2)
        val b0 = buffered.read()
        val b1 = buffered.read()
        // Rewinding keeps the header for GZIPInputStream, which checks it itself.
        buffered.reset()
        // Empty or one-byte input reads -1 and passes through unwrapped.
        return if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(buffered, GZIP_IN_BUFFER) else buffered
    }
}
