/*
 * Saves the language of a track the user picked as the remembered audio or subtitle preference,
 * through the app-wide settings held by Graph.
 */
package com.ixtato.player.playback

import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the picked option and its language, and writes them once each time it is invoked.
 */
internal class PlayerControllerRememberTrackLanguage(
    private val o: TrackOption,
    private val lang: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Remembers the chosen track's language; type 1 updates the audio preference, any other type
     * updates subtitles.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Type 1 is an audio track; anything else is stored as the subtitle language.
        if (o.type == 1) Graph.settings.setLastAudioLang(lang)
        else Graph.settings.setLastSubLang(lang)
    }
}
