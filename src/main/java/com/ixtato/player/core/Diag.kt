package com.ixtato.player.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Diagnostics log. Each redacted line goes to logcat and into a 60-entry in-memory ring,
 * which is exposed as a whole through [flow].
 */
object Diag {
    const val TAG = "IxtaTo"
    private const val RING = 60

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized block.
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val ring = ArrayDeque<String>(RING)
    private val _flow = MutableStateFlow<List<String>>(emptyList())

    /** Live view of the in-RAM trace ring, oldest → newest. */
    val flow: StateFlow<List<String>> = _flow

    /** Records one line. [area] is a short tag for the subsystem. Credentials are redacted
     *  before anything is stored or printed. */
    fun d(area: String, msg: String) = synchronized(this) {
        val safe = redact(msg)
        Log.i(TAG, "[$area] $safe")
        ring.addLast("${clock.format(Date())} $area: $safe")
        // Keeps at most 60 entries, dropping oldest first, so the flow never grows past RING.
        while (ring.size > RING) ring.removeFirst()
        // Publishes a fresh copy each time so collectors see a new list, not the mutating deque.
        _flow.value = ring.toList()
    }

    // path form: …/live/<u>/<p>/…  /  flat form: …/<u>/<p>/<id>.<ext>
    private val PATH_CREDS = Regex("""(/(?:live|movie|series|timeshift)/)[^/\s"'?#]+/[^/\s"'?#]+(?=/)""")
    private val FLAT_CREDS = Regex("""(https?://[^/\s"']+/)[^/\s"'?#]+/[^/\s"'?#]+(?=/\d+(?:\.\w{1,5})?(?:[?#\s"']|$))""")
    /**
     * The leading ^, ?, & or whitespace keeps names like "zip=" from matching the short "p=".
     */
    private val QUERY_CREDS = Regex("""(?i)((?:^|[?&\s])(?:username|password|pass|pwd|secret|token|u|p)=)[^&\s"'#]*""")

    /** Masks stream-URL credentials and secret query parameters. Path credentials are
     *  replaced first; if redaction fails the text is returned unchanged. */
    fun redact(text: String): String {
        if (text.isEmpty()) return text
        return runCatching {
            // Path form runs first so /live/u/p/ is masked before the flat pattern sees the same
            // URL.
            var t = text.replace(PATH_CREDS) { "${it.groupValues[1]}***/***" }
            t = t.replace(FLAT_CREDS) { "${it.groupValues[1]}***/***" }
            t.replace(QUERY_CREDS) { "${it.groupValues[1]}***" }
        }.getOrDefault(text)
    }
}
