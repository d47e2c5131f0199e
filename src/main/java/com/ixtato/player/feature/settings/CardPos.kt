package com.ixtato.player.feature.settings

/** Which end of a group this card is. */
private data class CardPos(val first: Boolean, val last: Boolean)
