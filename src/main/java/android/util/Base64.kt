/*
 * Maps Android-style Base64 flag bits onto java.util.Base64 encoders and decoders.
 */
package android.util

import kotlin.jvm.JvmStatic

/** Stand-in for AOSP android.util.Base64. */
object Base64 {
    const val DEFAULT = 0
    const val NO_PADDING = 1
    const val NO_WRAP = 2
    const val URL_SAFE = 8

    @JvmStatic
    fun encodeToString(b: ByteArray, flags: Int): String {
        // Flags combine as bits, e.g. URL_SAFE or NO_PADDING (9) gives the URL encoder without
        // padding; NO_WRAP changes nothing.
        var enc = if (flags and URL_SAFE != 0) java.util.Base64.getUrlEncoder() else java.util.Base64.getEncoder()
        if (flags and NO_PADDING != 0) enc = enc.withoutPadding()
        return enc.encodeToString(b)
    }

    @JvmStatic
    fun decode(s: String, flags: Int): ByteArray =
        if (flags and URL_SAFE != 0) java.util.Base64.getUrlDecoder().decode(s.trim())
        else java.util.Base64.getMimeDecoder().decode(s.trim())
}
