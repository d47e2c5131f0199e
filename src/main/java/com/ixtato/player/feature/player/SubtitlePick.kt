/*
 * Carries a subtitle choice as three strings with value-based equality.
 */
package com.ixtato.player.feature.player

data class SubtitlePick(val path: String, val language: String, val label: String)
