package com.ixtato.player.playback

/**
 * Reads a refusal from the panel: from the [HEADER] header or, failing that,
 * from a `{"ok": false, "error": ...}` body.
 */
object PanelRefusal {

    const val HEADER = "X-IxtaTo-Refusal"
    /** Reason given when an error body names no reason. */
    const val OLD_PANEL = "panel"

    private val REASON = Regex(""""reason"\s*:\s*"([a-z_]+)"""")
    // the shape of an error body
    private val PANEL_ERROR = Regex("""^\s*\{\s*"ok"\s*:\s*false\s*,\s*"error"\s*:""")

    /** Kind of refusal, or null if nothing is said. */
    fun of(headers: Map<String, List<String>>?, body: ByteArray?): String? {
        // Header names are matched ignoring case; a blank header value falls through to the body.
        headers?.entries
            ?.firstOrNull { it.key.equals(HEADER, ignoreCase = true) }
            ?.value?.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)
            ?.let { return it }
        // only the first 512 bytes of the body are looked at
        if (body == null || body.isEmpty()) return null
        // Decoded as UTF-8; a cut at 512 bytes may split a character, but the markers sought are
        // ASCII.
        val s = String(body, 0, minOf(body.size, 512))
        // Only a body that opens with ok false then error counts; any other body means no refusal.
        if (!PANEL_ERROR.containsMatchIn(s)) return null
        // Reasons are lowercase letters and underscores; an error body without one gives
        // OLD_PANEL.
        return REASON.find(s)?.groupValues?.get(1) ?: OLD_PANEL
    }

    /** Code for the refusal's reason; any other reason gives 488, none gives 477. */
    fun message(reason: String?): Int = when (reason) {
        "paused"        -> 486
        "expired"       -> 481
        "domain"        -> 491
        "unavailable"   -> 491
        "stopped"       -> 490
        // No reason at all gets its own code, apart from unknown reasons.
        null            -> 477
        else            -> 488
    }
}
