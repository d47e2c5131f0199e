package com.ixtato.player.data

import com.ixtato.player.core.Diag
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.core.net.SportEvent
import com.ixtato.player.core.net.SportsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Sports "Matches" data for the user's playlist, in-memory TTL-cached per profile.
 *
 * HTTP 404 = no feed configured for the user → [SportsData.EMPTY].
 */
object SportsRepo {
    const val TTL_MS = 30_000L
    const val REFRESH_MS = 60_000L

    private class Entry(
        val at: Long,
        val data: SportsData,
        /** The followed-team filter this entry answers. */
        val teams: Set<String> = emptySet(),
    )

    private val cache = ConcurrentHashMap<String, Entry>()
    private fun key(client: XtreamClient) = "${client.profile.id}|${client.profile.username}"

    /**
     * `?teams=` value: the followed team names as a JSON array, sorted and capped at 30.
     * Null = unfiltered (no follows).
     */
    fun teamsParam(teams: Set<String>): String? {
        if (teams.isEmpty()) return null
        val arr = JsonArray(
            teams.sorted().take(30) // bound the param
                .map { JsonPrimitive(it) },
        )
        return arr.toString()
    }

    /** In-process snapshot for this profile; null before any fetch. */
    fun cached(client: XtreamClient): SportsData? = cache[key(client)]?.data

    /**
     * Fetch (or serve the 30 s TTL cache). Cancellation is rethrown; other failures return
     * the previously cached data, if any.
     */
    suspend fun load(client: XtreamClient, force: Boolean = false, teams: Set<String> = emptySet()): SportsData? {
        // M3U profiles have no sports feed, so they get an empty result without touching the cache
        // or the network.
        if (client.isM3u) return SportsData.EMPTY
        val k = key(client)
        val kept = cache[k]
        val now = System.currentTimeMillis()
        // A cached reply only answers the same team filter it was fetched with.
        if (!force && kept != null && kept.teams == teams &&
            now - kept.at < TTL_MS
        ) return kept.data
        return try {
            val teamsArg = teamsParam(teams)
            val body = withContext(Dispatchers.IO, SportsRepoFetchFeed(client, teamsArg))
            val data = withContext(Dispatchers.Default, SportsRepoParseFeed(body))
            // The entry is stamped with the time taken before the fetch, so a slow request
            // shortens its own TTL window.
            cache[k] = Entry(now, data, teams)
            data
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine cancellation propagates instead of being
            // swallowed by the generic catch below.
            throw e
        } catch (e: ApiHttpException) {
            // 404 = no sports feed configured for this user; cached so it isn't re-asked.
            if (e.code() == 404) SportsData.EMPTY.also { cache[k] = Entry(now, it) }
            else kept?.data // other HTTP error: serve what's cached
        } catch (e: Exception) {
            Diag.d("sports", "load FAILED ${e.javaClass.simpleName}: ${e.message}")
            kept?.data // transient failure — serve what's cached
        }
    }

    /**
     * The live channels the events' [SportEvent.streamId]/[SportEvent.channelIds] resolve to
     * in the local playlist DB, minus hidden channels (and adult ones when hidden).
     */
    suspend fun channels(client: XtreamClient, events: List<SportEvent>): Map<Long, LiveStream> {
        val pid = client.profile.id
        val joined = runCatching {
            // Both the primary stream id and every alternate channel id are looked up,
            // deduplicated. A DB failure yields an empty map.
            Graph.localDb.liveByIds(pid, events.flatMap { listOf(it.streamId) + it.channelIds }.distinct())
        }.getOrDefault(emptyMap())
        if (joined.isEmpty()) return joined
        // Hidden-channel keys use the same "live:<streamId>" form as MediaRef.key.
        val hidden = runCatching { Graph.groups.prefs(pid).first().hiddenChannels }.getOrDefault(emptySet())
        return joined.filterValues { s ->
            "live:${s.streamId}" !in hidden && !(Graph.hideAdult && s.isAdult == 1)
        }
    }

    /** MediaRef for one live row. */
    fun ref(client: XtreamClient, s: LiveStream) = MediaRef(
        key = "live:${s.streamId}", title = s.name, icon = client.profile.logoUrl(s.icon),
        url = client.liveUrl(s.streamId), type = "live",
        quality = s.quality.takeIf { it.isNotBlank() }, fps = s.fps.toInt().takeIf { it >= 1 },
        audioChannels = s.audioChannels,
        catchup = s.tvArchive == 1, catchupDays = s.tvArchiveDuration,
        isAdult = s.isAdult == 1, num = s.num,
    )

    /** First of [SportEvent.streamId]+[SportEvent.channelIds] that resolves in [channels].
     *  Null = no playable channel. */
    fun playableId(e: SportEvent, channels: Map<Long, LiveStream>): Long? =
        (listOf(e.streamId) + e.channelIds).firstOrNull { channels[it] != null }

    /**
     * The player playlist for [chosen]: one entry per distinct playable channel of [shown]
     * plus [chosen], and the index of [chosen]'s channel in it.
     * Null = [chosen] has no playable channel.
     *
     * Empty [channels]: each event's own stream id is used unresolved, with a ref built from
     * the event's channel name and logo.
     */
    fun playList(
        client: XtreamClient,
        chosen: SportEvent,
        shown: List<SportEvent>,
        channels: Map<Long, LiveStream>,
    ): Pair<List<MediaRef>, Int>? {
        val bare = channels.isEmpty()
        if (!chosen.hasChannel) return null
        // With no resolved channels ("bare"), the event's own streamId is trusted without checking
        // that it exists.
        val graceChosenId = if (bare) chosen.streamId
            else playableId(chosen, channels) ?: return null
        // The chosen event is appended last, so it is included even when it is not shown. If it
        // already appears, the first occurrence wins its slot.
        val grid = (shown + chosen)
        val byId = LinkedHashMap<Long, MediaRef>()
        for (e in grid) {
            if (!e.hasChannel) continue
            val id = if (bare) e.streamId else playableId(e, channels) ?: continue
            // Events sharing a channel collapse into one playlist entry, kept in first-seen order.
            if (id in byId) continue
            val stream = channels[id]
            val entry = stream?.let { ref(client, it) }
                ?: if (bare) MediaRef(
                    key = "live:${e.streamId}", title = e.channel,
                    icon = client.profile.logoUrl(e.channelLogo),
                    url = client.liveUrl(e.streamId), type = "live",
                ) else null
            // When channels is non-empty, entry is never null here, because id came from
            // playableId against the same map.
            if (entry != null) byId[id] = entry
        }
        val refs = byId.values.toList()
        // Keys are compared as "live:<id>", the format both ref() and the bare fallback build.
        // When the chosen event's channel was skipped, this falls back to index 0.
        val i = refs.indexOfFirst { it.key == "live:$graceChosenId" }
        return refs to i.coerceAtLeast(0)
    }
}
