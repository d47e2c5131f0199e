/*
 * Plays the hero's current title: each call reads the current title and its details from the hero
 * state at that moment and hands them, with the client and onPlay, to playHero; the scope argument
 * is not used.
 */
package com.ixtato.player.feature.home

import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.ui.HeroUiState

import kotlinx.coroutines.CoroutineScope

internal class PlayHeroTitle(
  private val hero: HeroUiState,
  private val client: XtreamClient,
  private val onPlay: (MediaRef) -> Unit
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // With no current hero title nothing plays; details may still be null and are passed as is.
    val title = hero.current ?: return
    val details = hero.details
    playHero(
      client = client,
      title = title,
      details = details,
      onPlay = onPlay
    )
  }
}
