/*
 * Wraps a MyTeams toggle of one team key, under one scoped name, as a suspending block that a
 * coroutine can launch; the scope argument goes unused.
 */
package com.ixtato.player.feature.sports

import kotlinx.coroutines.CoroutineScope

/**
 * Suspending action that toggles the team under key in MyTeams for the given scope.
 */
internal class ToggleMyTeam(
    private val scoped: String,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        com.ixtato.player.data.MyTeams.toggle(scoped, key)
    }
}
