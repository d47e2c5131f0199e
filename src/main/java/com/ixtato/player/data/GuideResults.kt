package com.ixtato.player.data

/** Rehber aramasinin sonuclari: simdi yayinda, daha sonra ve yarin. */
data class GuideResults(
    val onNow: List<GuideHit> = emptyList(),
    val later: List<GuideHit> = emptyList(),
    val tomorrow: List<GuideHit> = emptyList(),
) {
    /**
     * True only when all three lists are empty; default construction gives true.
     */
    val isEmpty get() = onNow.isEmpty() && later.isEmpty() && tomorrow.isEmpty()
}
