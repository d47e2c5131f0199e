package com.ixtato.player.subtitles

/**
 * The trailing slash lets path segments such as "subtitles" join directly after v1.
 */
private const val BASE = "https://api.opensubtitles.com/api/v1/"
