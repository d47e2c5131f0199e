package com.ixtato.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.ixtato.player.data.HomeHero
import com.ixtato.player.data.XtreamClient
import kotlinx.coroutines.delay

/**
 * Home hero — a simple async wrapper over [HomeHero].
 *
 * Stale-while-revalidate: hydrates from the in-memory cache synchronously so a
 * quick Home revisit shows the same hero with zero flash; a background refresh
 * updates the picks afterwards (only re-rendering if the set actually changed).
 * The slot rotates locally on the cached picks, and [HeroUiState.details]
 * refetches whenever the active title changes.
 *
 * If loading the picks fails, they fall back to an empty list and
 * [HeroUiState.current] is null.
 */
@Composable
fun rememberHomeHero(client: XtreamClient?): HeroUiState {
    val pid = client?.profile?.id
    val st = remember(pid) {
        val cached = pid?.let { HomeHero.cachedPicks(it) }.orEmpty()
        val start = pid?.let { HomeHero.lastIndex(it, cached) } ?: 0
        HeroUiState(
            initial = cached,
            start = start,
            known = pid?.let { id -> cached.getOrNull(start)?.let { HomeHero.cachedDetails(id, it) } },
        )
    }

    // Load (or revalidate) the picks for this profile.
    LaunchedEffect(pid) {
        val c = client ?: return@LaunchedEffect
        val fresh = runCatching { HomeHero.picks(c) }.getOrDefault(emptyList())
        // Compares keys only, so a refresh returning the same titles in the same order keeps the
        // current slot and details untouched.
        if (st.picks.map { it.key } != fresh.map { it.key }) {
            st.picks = fresh
            // The index is re-resolved against the new list, since the old one may point past its
            // end or at a different title.
            st.index = HomeHero.lastIndex(c.profile.id, fresh)
        }
    }

    // Fetch details whenever the active title changes (local rotation included).
    val activeKey = st.current?.key
    LaunchedEffect(pid, activeKey) {
        val c = client ?: return@LaunchedEffect
        val title = st.current ?: return@LaunchedEffect
        HomeHero.keepIndex(c.profile.id, st.picks, st.index)
        st.details = HomeHero.cachedDetails(c.profile.id, title) // instant revisit
        val d = HomeHero.details(c, title)
        // If rotation or a refresh moved the slot while details loaded, this result belongs to a
        // stale title and is dropped.
        if (st.current?.key != title.key) return@LaunchedEffect // snapped away meanwhile
        // Skip past titles that aren't showable.
        if (!HomeHero.showable(d) && st.picks.size > 1) {
            val good = nextShowable(st, c.profile.id)
            // Changing the index changes activeKey, which restarts this effect for the new title;
            // details stay unset until then.
            if (good != st.index) { st.index = good; return@LaunchedEffect } // new key → refetch
        }
        st.details = d
        // Warm the next slot so rotation lands instantly.
        st.picks.getOrNull((st.index + 1) % st.picks.size)?.let { next ->
            if (next.key != title.key) runCatching { HomeHero.details(c, next) }
        }
    }

    // Rotate on a dwell; pausing freezes the slot in place.
    LaunchedEffect(pid, st.picks) {
        val c = client ?: return@LaunchedEffect
        while (true) {
            // Checked on every pass because the effect restarts whenever picks changes, so a
            // shrunk list stops rotation here.
            if (st.picks.size <= 1) return@LaunchedEffect
            delay(10_000)
            if (!st.paused) st.index = nextShowable(st, c.profile.id)
        }
    }

    return st
}

/** Next slot (after [HeroUiState.index]) whose cached details are showable; if
 *  none is, the current index is kept. */
private fun nextShowable(st: HeroUiState, pid: String): Int {
    val n = st.picks.size
    for (k in 1..n) {
        // With k running to n, the last candidate is the current index itself, e.g. n=3, index=1
        // tries 2, 0, 1.
        val i = (st.index + k) % n
        val d = HomeHero.cachedDetails(pid, st.picks[i])
        if (HomeHero.showable(d)) return i
    }
    return st.index
}
