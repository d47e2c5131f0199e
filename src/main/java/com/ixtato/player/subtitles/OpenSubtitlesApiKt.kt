package com.ixtato.player.subtitles

/**
 * The trailing slash lets path segments such as "subtitles" join directly after v1.
 * Overridable through IXTATO_OPENSUBTITLES when that is an https URL.
 */
internal val BASE: String = run {
    val b = System.getenv("IXTATO_OPENSUBTITLES")
    if (b != null && b.startsWith("https://")) b else "https://api.opensubtitles.com/api/v1/"
}
