/*
 * Moves live playback of one stream to another source in the same group. It builds a pinned URL
 * for the chosen source and one for every other source in groupSources, hands them to the
 * controller, and then records the new URL and source id. The client is looked up on each call, so
 * the instance holds no connection. The scope argument is unused.
 */
package com.ixtato.player.feature.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.ixtato.player.LivePlayer
import com.ixtato.player.core.net.StreamSource
import com.ixtato.player.data.Graph
import com.ixtato.player.data.MediaRef
import com.ixtato.player.playback.PlayerController

import kotlinx.coroutines.CoroutineScope

/**
 * Переключение между серверами (источниками) ТОЙ ЖЕ группы Live TV.
 * Берём ref потока выбранного источника, перекладываем остальные
 * серверы группы в запасные и обновляем текущий src в UI.
 */
internal class SwitchLiveSource(
    private val current: MediaRef?,
    private val liveSid: Long,
    private val src: StreamSource,
    private val controller: PlayerController,
    private val groupSources: MutableState<List<StreamSource>>,
    private val currentSrcId: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Use the client for the current stream's source, else the active one; with neither,
        // return before the controller or UI state is touched.
        val client = Graph.clientForPid(current?.src)
            ?: Graph.activeClient()
            ?: return
        // Every URL uses the same liveSid and differs only by source id. For example, with sources
        // 1, 2 and 3 and src 2, the primary is built from 2 and the fallbacks from 1 and then 3.
        val primary = client.pinnedLiveUrl(liveSid, src.srcId)
        // Leave out the chosen source so it is not also a fallback. Fallbacks keep the group's
        // order, and a group of one gives an empty list.
        val fallbacks = groupSources.value.filter { it.srcId != src.srcId }
            .map { client.pinnedLiveUrl(liveSid, it.srcId) }
        // Switch the controller first, so the URL and source id below change only once
        // switchSource returns; if it throws, the UI keeps the old source.
        controller.switchSource(primary, fallbacks)
        // currentUrl is read through LivePlayer rather than an instance, so other code reading it
        // sees the new primary.
        LivePlayer.currentUrl = primary
        currentSrcId.longValue = src.srcId
    }
}
