package com.ixtato.player.data

import kotlinx.coroutines.CoroutineScope

internal class GraphInitClosure3 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Any exception from the settings flow ends collection quietly, after which the caches
            // stop updating.
            Graph.settings.settings.collect { value ->
                // Keep the sync prefs caches in step with the settings flow
                Versions.versionPref = value.versionLang
                Versions.audioPref = value.preferredAudioLang
                // Rebuild the cached InfoLanguages from the user's chosen codes
                InfoLanguages.current = value.infoLang
            }
        }
    }
}
