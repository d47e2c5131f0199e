/*
 * Plain value grouping a subtitle file's id, language, release, download count and name.
 */
package com.ixtato.player.subtitles

data class SubtitleHit(
    val fileId: Int,
    val language: String,
    val release: String,
    val downloadCount: Int,
    val fileName: String,
)
