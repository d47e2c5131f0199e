package com.ixtato.player.subtitles

// The OpenSubtitles REST API (v1) models each have their own file.
fun List<SubtitleHit>.isEmptyResult() = isEmpty()
