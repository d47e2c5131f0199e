package com.ixtato.player.data

/** A section of a sports tab. */
enum class SportsSection { LIVE, LATER, ENDED, DAY, COMING }
