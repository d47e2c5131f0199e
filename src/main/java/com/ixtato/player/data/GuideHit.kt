package com.ixtato.player.data

/**
 * Rehber aramasinda bulunan bir program; ait oldugu kanal ve zaman araligiyla birlikte.
 */
data class GuideHit(
    val channel: MediaRef,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val categoryId: String? = null,
) {
    /**
     * The programme gets an empty second field, so callers see no description.
     */
    val programme get() = Programme(title, "", startMs, stopMs)
}
