/*
 * Flattens a season-keyed episode map into one list sorted by season, then uses that list to find
 * the episode after the current one and to build a whole-series play queue. The sorted list comes
 * from ordered(), which both after() and queue() call. after() finds the current episode by id or
 * by season plus episode number, then moves within that season or on to the next one. realName()
 * rejects raw codes and titles that repeat the show name, and label() falls back to it when
 * realTitle is blank.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Episode
import com.ixtato.player.core.net.SeriesInfo

/**
 * 剧集顺序与下一集推导 — **纯逻辑**。
 */
object NextEpisode {

    /** 季编号：优先 Map key，回退 episode.season。 */
    fun seasonNumber(key: String, ep: Episode? = null): Int =
        key.trim().toIntOrNull() ?: ep?.season ?: 0

    /** 一个可点的集：Map 里的 (季 key, 数字, Episode)。 */
    data class Slot(val seasonKey: String, val season: Int, val episode: Episode)

    /** 按季号排好的序列。 */
    fun ordered(episodes: Map<String, List<Episode>>): List<Slot> =
        episodes.entries.sortedBy { seasonNumber(it.key) }.flatMap { (k, list) ->
            list.map { Slot(k, seasonNumber(k, it), it) }
        }

    /**
     * 当前集的下一集：同季按**集号**顺延（集号不可比才退回位置），本季没了跳下一季。
     * [episodeId] 优先；按 [season]+[episode] 兜底 — 两头都没命中 → null。
     */
    fun after(
        episodes: Map<String, List<Episode>>, episodeId: String, season: Int = 0, episode: Int = 0
    ): Slot? {
        val all = ordered(episodes)
        // An id match wins. The season/episode fallback is only tried when both numbers are
        // positive, so the defaults of 0 can never match.
        val cur = all.firstOrNull { episodeId.isNotBlank() && it.episode.id == episodeId }
            ?: all.firstOrNull { season > 0 && episode > 0 && it.season == season && it.episode.episodeNum == episode }
            ?: return null
        // 同季：集号全部有效且互不重复 → 取比当前集号大的最小集号，
        // 否则退回当前位置的下一个；
        // 本季没有更大集号（或位置已末尾）→ 跳季号更大的第一季
        val sameSeason = all.filter { it.seasonKey == cur.seasonKey }
        val nums = sameSeason.map { it.episode.episodeNum }
        // Numbers [1,2,2] or [0,1] fail this check, so the next episode is picked by list position
        // instead of by number.
        val numbered = nums.all { it > 0 } && nums.toSet().size == nums.size
        val inSeason = if (numbered) {
            // With numbers [3,1,2] and current 1, this picks 2, even though 3 comes first in the
            // list.
            sameSeason.filter { it.episode.episodeNum > cur.episode.episodeNum }.minByOrNull { it.episode.episodeNum }
        } else {
            sameSeason.getOrNull(sameSeason.indexOf(cur) + 1)
        }
        if (inSeason != null) return inSeason
        // Takes the first key in sorted order whose slot season is greater than the current one.
        val nextSeason = all.filter { it.season > cur.season }.map { it.seasonKey }.firstOrNull()
            ?: return null
        // Episodes with no positive number map to Int.MAX_VALUE, so they are chosen only if
        // nothing in that season is numbered.
        return all.filter { it.seasonKey == nextSeason }
            .minByOrNull { if (it.episode.episodeNum > 0) it.episode.episodeNum else Int.MAX_VALUE }
    }

    /**
     * 整剧播放队列：全部集转成 [MediaRef]，剧照用每集 info.image。
     */
    fun queue(
        client: XtreamClient, seriesId: Long, info: SeriesInfo, cover: String?, src: String?,
        type: String, title: (seasonKey: String, ep: Episode) -> String
    ): List<MediaRef> = ordered(info.episodes).map { s ->
        MediaRef(
            key = "series:${s.episode.id}",
            title = title(s.seasonKey, s.episode),
            icon = cover,
            url = client.episodeUrl(s.episode.id, s.episode.ext),
            type = type,
            src = src,
            seriesId = seriesId,
            still = Profile.sharpStill(client.profile.absoluteUrl(s.episode.info?.image)),
            season = s.season,
            episode = s.episode.episodeNum
        )
    }

    /** 匹配 S01E03 这类集号码。 */
    private val rawEpRe = Regex("""[Ss]\d{1,3}\s*[Ee]\d{1,3}""")

    /** 真实集名：为空、带 S01E03 这种内部码或含剧名时返回空串。 */
    fun realName(epTitle: String, show: String): String {
        val t = epTitle.trim()
        // For example, "S01 E03 Pilot" matches the pattern and yields an empty string.
        if (t.isEmpty() || rawEpRe.containsMatchIn(t)) return ""
        if (show.isNotBlank() && t.contains(show, ignoreCase = true)) return ""
        return t
    }

    /** 「剧名 · S01E03 · 真集名」。 */
    fun label(show: String, season: String, ep: Episode): String {
        val base = "$show · S${season}E${ep.episodeNum}"
        // For show "Foo", season key "1" and episode 3 with no usable name, the result is "Foo ·
        // S1E3".
        val name = ep.realTitle.ifBlank { realName(ep.title, show) }
        return if (name.isNotBlank()) "$base · $name" else base
    }
}
