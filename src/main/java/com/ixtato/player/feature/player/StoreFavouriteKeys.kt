package com.ixtato.player.feature.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Live-обновление кеша избранного: подписываемся на Flow ключей
// и обновляем Set<String> в state.
internal class StoreFavouriteKeys(
    private val favKeys: MutableState<Set<String>>,
) : FlowCollector<Set<String>> {
    /**
     * Each emission replaces the whole set, with no merge; an empty set clears the favourites.
     */
    override suspend fun emit(value: Set<String>) { favKeys.value = value }
}
