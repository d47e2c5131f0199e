package com.ixtato.player.core.net

/** A league chip. */
data class SportLeague(
    val key: String,
    val label: String,
    val sport: String,
    val logo: String?,
)
