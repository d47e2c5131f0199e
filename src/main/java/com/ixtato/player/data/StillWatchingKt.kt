@file:JvmName("StillWatchingKt")

package com.ixtato.player.data

/** The show [ref] belongs to: the local series entry's name when there is one, otherwise
 *  the show part of its title. */
suspend fun stillWatchingShowName(ref: MediaRef): String? {
    // Without a positive series id there is no database entry to look up, so only the title is
    // used.
    if (ref.seriesId <= 0) return StillWatching.showFromTitle(ref.title)
    val c = Graph.clientForPid(ref.src)
    // A lookup failure counts as no entry and falls through to the title.
    val db = c?.let { try { Graph.localDb.seriesById(it.profile.id, ref.seriesId) } catch (_: Throwable) { null } }
    return db?.name?.takeIf { it.isNotBlank() }?.trim() ?: StillWatching.showFromTitle(ref.title)
}
