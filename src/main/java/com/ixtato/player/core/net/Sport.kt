package com.ixtato.player.core.net

/** A sport with its key and display label. */
data class Sport(
    val key: String,
    val label: String,
)
