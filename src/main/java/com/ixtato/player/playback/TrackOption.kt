package com.ixtato.player.playback

/** A selectable audio / subtitle track. */
data class TrackOption(val label: String, val type: Int, val id: Int, val selected: Boolean, val language: String?)
