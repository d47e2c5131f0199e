/*
 * Turns a JSON sports answer into SportsData. parse reads the root object and collects the listed
 * sports and leagues. It then builds events and team events through event, which settles kind and
 * teams, and buildEvent, which fills status, title, ids and tier. Events are deduplicated by id,
 * keeping the first. Sports and leagues that events reference but the answer did not list are
 * added with labels from pretty. The readers at the end turn missing or wrong-typed fields into
 * empty strings, zero or null instead of throwing.
 */
package com.ixtato.player.core.net

import kotlin.comparisons.compareBy
import kotlin.ranges.coerceAtLeast
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses a sports answer into [SportsData]. Throws only when the answer is not a JSON object;
 * per-event field extraction is wrapped so one malformed event is skipped, not fatal. A match
 * missing home or away degrades to a SINGLE event.
 */
object SportsParser {

    fun parse(json: String, deviceNowSec: Long): SportsData {
        val root = netJson.parseToJsonElement(json).asObjectOrNull()
            ?: throw IllegalArgumentException("not a sports answer")
        // The answer's own clock wins when positive. A missing, zero or negative now falls back to
        // the device's seconds, and status derivation compares against whichever is chosen.
        val now = num(root, "now").let { if (it > 0) it else deviceNowSec }

        val sports = LinkedHashMap<String, Sport>()
        root.arr("sports")?.forEach { el ->
            val o = el.asObjectOrNull() ?: return@forEach
            val key = o.str("key"); if (key.isBlank()) return@forEach
            // putIfAbsent keeps the first entry for a repeated key, and LinkedHashMap keeps answer
            // order. A blank label is derived, so rugby_union gives Rugby union.
            sports.putIfAbsent(key, Sport(key, o.str("label").ifBlank { pretty(key) }))
        }
        val leagues = LinkedHashMap<String, SportLeague>()
        root.arr("leagues")?.forEach { el ->
            val o = el.asObjectOrNull() ?: return@forEach
            val key = o.str("key"); if (key.isBlank()) return@forEach
            // A blank league label comes from the key's last path segment, so
            // soccer/english_premiership gives English premiership.
            leagues.putIfAbsent(
                key,
                SportLeague(
                    key,
                    o.str("label").ifBlank { pretty(key.substringAfterLast('/')) },
                    o.str("sport"),
                    o.str("logo").ifBlank { null },
                ),
            )
        }

        // A non-object element, or any exception while building one event, yields null, and that
        // element is skipped. A missing events array gives an empty list.
        val events = root.arr("events")?.mapNotNull { el ->
            runCatching { el.asObjectOrNull()?.let { event(it, now) } }.getOrNull()
        }.orEmpty()
        val seen = HashSet<String>()
        // Keeps the first event for each id in answer order and drops later duplicates. The same
        // set is reused below for team events.
        val madeEvents = events.filter { if (it.id in seen) false else { seen += it.id; true } }

        // Sports and leagues referenced by events but not listed explicitly are added with a derived label.
        val s = sports; val lg = leagues; val sn = seen
        // This runs after the listed entries are stored, so derived labels never replace explicit
        // labels or logos.
        madeEvents.forEach { e ->
            if (e.sport.isNotBlank()) s.putIfAbsent(e.sport, Sport(e.sport, pretty(e.sport)))
            if (e.league.isNotBlank()) lg.putIfAbsent(e.league, SportLeague(e.league, pretty(e.league.substringAfterLast('/')), e.sport, null))
        }

        // team_events don't require a stream id; ids already seen among the events are skipped.
        val teamEvents = root.arr("team_events")?.mapNotNull { el ->
            runCatching { el.asObjectOrNull()?.let { event(it, now, needsChannel = false) } }.getOrNull()
        }.orEmpty().filter { if (it.id in sn) false else { sn += it.id; true } }
        // Team events merge after events, so for a shared key the entry derived from an event
        // stays.
        teamEvents.forEach { e ->
            if (e.sport.isNotBlank()) s.putIfAbsent(e.sport, Sport(e.sport, pretty(e.sport)))
            if (e.league.isNotBlank()) lg.putIfAbsent(e.league, SportLeague(e.league, pretty(e.league.substringAfterLast('/')), e.sport, null))
        }

        // Events sort by tier, then start, league and title. Team events sort by start first, then
        // tier and title.
        return SportsData(
            now = now,
            sports = s.values.toList(),
            leagues = lg.values.toList(),
            events = madeEvents.sortedWith(compareBy({ it.tier }, { it.start }, { it.league }, { it.title })),
            teamEvents = teamEvents.sortedWith(compareBy({ it.start }, { it.tier }, { it.title })),
        )
    }

    /**
     * @param needsChannel when true, an event without a positive stream_id is dropped.
     */
    private fun event(o: JsonObject, now: Long, needsChannel: Boolean = true): SportEvent? {
        val streamId = num(o, "stream_id").coerceAtLeast(0)
        // With needsChannel false, a zero stream id is kept; negative values were already raised
        // to zero.
        if (streamId <= 0 && needsChannel) return null
        val start = num(o, "start")
        // A missing or non-later end becomes start plus three hours, so start 1000 gives end
        // 11800. With no start, end stays 0.
        val end = num(o, "end").let { if (it > start) it else if (start > 0) start + 3 * 3600 else 0L }

        var kind = when (o.str("kind").lowercase()) {
            "match" -> SportKind.MATCH; "single" -> SportKind.SINGLE; "channel" -> SportKind.CHANNEL
            else -> null
        }
        val h = o.obj("home")?.let(::team); val a = o.obj("away")?.let(::team)
        // An unknown kind is inferred: both teams present means MATCH, otherwise SINGLE.
        if (kind == null) kind = if (h != null && a != null) SportKind.MATCH else SportKind.SINGLE
        if (kind == SportKind.MATCH && (h == null || a == null)) kind = SportKind.SINGLE // graceful degrade
        // For SINGLE and CHANNEL, parsed teams are discarded, so home and away are non-null only
        // on a MATCH.
        if (kind != SportKind.MATCH) { // home/away only ever belong to a match — drop stray teams
            val home = null; val away = null
            return buildEvent(o, now, start, end, kind, streamId, home, away)
        }
        return buildEvent(o, now, start, end, kind, streamId, h, a)
    }

    private fun buildEvent(
        o: JsonObject, now: Long, start: Long, end: Long, kind: SportKind,
        streamId: Long, home: SportTeam?, away: SportTeam?,
    ): SportEvent {
        val league = o.str("league")
        val channel = o.str("channel")
        // Without a title, a match reads as Home vs Away, and anything else uses the channel name,
        // which may be empty.
        val title = o.str("title").ifBlank { if (home != null && away != null) "${home.name} vs ${away.name}" else channel }
        // Known status words win. Otherwise a CHANNEL is live, and other kinds are timed against
        // now.
        val status = when (o.str("status").lowercase()) {
            "pre", "scheduled" -> SportStatus.PRE
            "live", "in" -> SportStatus.LIVE
            "post", "final", "ended" -> SportStatus.POST
            else ->
                if (kind == SportKind.CHANNEL) SportStatus.LIVE
                else when {
                    // Ranges start at 1, so a zero start or end never counts as reached. For
                    // example, now 5000 with start 1000 and end 11800 gives LIVE.
                    end in 1..now -> SportStatus.POST
                    start in 1..now -> SportStatus.LIVE
                    else -> SportStatus.PRE
                }
        }
        // When a channels array exists, its positive stream ids follow the event's own id with
        // duplicates removed, so 42 with [42, 57, 0] gives [42, 57]. Without the array the list is
        // empty.
        val additional = o.arr("channels")?.mapNotNull {
            val id = it.asObjectOrNull()?.let { c -> num(c, "stream_id") } ?: return@mapNotNull null
            id.takeIf { v -> v > 0 }
        }?.let { (listOf(streamId) + it).distinct() } ?: emptyList()
        // A missing id is built from stream id and start, like s42-1000. A tier outside 1 to 4
        // becomes 4. The clock is kept only while LIVE.
        return SportEvent(
            id = o.str("id").ifBlank { "s$streamId-$start" },
            streamId = streamId,
            channel = channel,
            channelLogo = o.str("channel_logo").ifBlank { null },
            kind = kind,
            sport = o.str("sport"),
            league = league,
            title = title,
            sub = o.str("sub"),
            start = start,
            end = end,
            status = status,
            clock = if (status == SportStatus.LIVE) o.str("clock") else "",
            home = home,
            away = away,
            channelIds = additional,
            tier = num(o, "tier").let { if (it in 1..<5) it.toInt() else 4 },
        )
    }

    private fun team(o: JsonObject): SportTeam? {
        // With neither name nor short, the team counts as absent, which can turn a MATCH into
        // SINGLE.
        val name = o.str("name").ifBlank { o.str("short") }
        if (name.isBlank()) return null
        return SportTeam(
            name = name,
            short = o.str("short"),
            crest = o.str("crest").ifBlank { null },
            record = o.str("record"),
            score = o.str("score"),
        )
    }

    /** `rugby_union` → "Rugby union"; `english_premiership` → "English premiership". */
    private fun pretty(key: String): String =
        key.replace('_', ' ').replaceFirstChar { it.uppercase() }

    // ── JsonElement readers, defensive against null / wrong-typed / NaN ──
    private fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject
    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    private fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
    /**
     * JsonNull is a JsonPrimitive whose content is the text null, so it is excluded before
     * reading.
     */
    private fun JsonObject.str(k: String): String =
        (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim().orEmpty()

    private fun num(o: JsonObject, k: String): Long {
        val p = o[k] as? JsonPrimitive ?: return 0L
        if (p is JsonNull) return 0L
        // Quoted numbers are parsed as doubles and truncated, so "12.7" gives 12 and "NaN" gives
        // 0. Unparsable text gives 0.
        return if (p.isString) p.content.trim().toDoubleOrNull()?.toLong() ?: 0L
        else p.asLongOrNull() ?: 0L
    }
}
