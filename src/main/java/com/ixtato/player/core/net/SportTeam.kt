package com.ixtato.player.core.net

/** A team inside an event. */
data class SportTeam(
    val name: String,
    val short: String,
    val crest: String?,
    val record: String,
    val score: String,
)
