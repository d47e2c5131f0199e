package com.ixtato.player

import com.ixtato.player.data.MediaRef

/**
 * The artwork for whatever is playing, so the loading frame has
 * something to show while the stream buffers.
 */
data class PlaybackArt(
    /** Media key the art was resolved for. */
    val key: String? = null,
    /** The series it belongs to, when known — one set of art serves every
     *  episode of it (0 when there is none). */
    val seriesId: Long = 0,
    val backdrop: String? = null,
    val poster: String? = null,
    /** The specific thing on screen, e.g. an episode's own still. */
    val still: String? = null,
) {
    /** True when this art is for the given item — by series when this art names
     *  one, else by key. */
    fun isFor(itemKey: String?, itemSeriesId: Long): Boolean =
        if (seriesId > 0) itemSeriesId == seriesId else (key != null && key == itemKey)

    /**
     * Order is still, backdrop, then poster, with blanks and repeated URLs dropped.
     */
    fun pictures(): List<LoadingPicture> = loadingPictures(still, backdrop, poster)

    companion object {
        fun forMovie(key: String, backdrop: String?, poster: String?) =
            PlaybackArt(key = key, backdrop = backdrop?.orNull(), poster = poster?.orNull())

        fun forSeries(seriesId: Long, backdrop: String?, cover: String?) = PlaybackArt(
            seriesId = seriesId,
            backdrop = backdrop?.orNull(),
            poster = cover?.orNull(),
        )

        /**
         * The art for a play of [ref]: keeps the current art when it belongs to the same
         * item or series, filling in the poster from the ref's icon and taking its still.
         */
        fun forPlay(current: PlaybackArt?, ref: MediaRef): PlaybackArt? {
            // Live and catchup plays carry no art.
            if (ref.type == "live" || ref.type == "catchup") return null
            // The same item or series keeps its backdrop and poster, and the ref's icon fills the
            // poster only if none was set.
            return if (current != null && current.isFor(ref.key, ref.seriesId))
                // The still always comes from the ref, so each episode shows its own picture over
                // the shared series art.
                current.copy(poster = current.poster ?: ref.icon?.orNull(), still = ref.still?.orNull())
            else PlaybackArt(
                key = ref.key,
                seriesId = ref.seriesId,
                poster = ref.icon?.orNull(),
                still = ref.still?.orNull(),
            )
        }

        /**
         * The pictures for an item that has just started: its own still, plus the backdrop and
         * poster of [art] only when that art belongs to this item; the icon stands in for a
         * missing poster.
         */
        fun picturesFor(art: PlaybackArt?, itemKey: String?, itemSeriesId: Long,
                        still: String?, icon: String?): List<LoadingPicture> {
            // Art for a different item is ignored completely, so another title's backdrop never
            // appears.
            val mine = art?.takeIf { it.isFor(itemKey, itemSeriesId) }
            return loadingPictures(
                still,
                backdrop = mine?.backdrop,
                poster = mine?.poster?.orNull() ?: icon,
            )
        }

        /**
         * The pictures to try for a loading frame, in order: still, backdrop, poster.
         * Blank entries are skipped and duplicates by URL dropped.
         */
        fun loadingPictures(
            still: String?, backdrop: String?, poster: String?,
        ): List<LoadingPicture> {
            // The backdrop is marked as a still, so only the poster is flagged otherwise.
            val candidates = listOfNotNull(
                still?.orNull()?.let { LoadingPicture(it, isStill = true) },
                backdrop?.orNull()?.let { LoadingPicture(it, isStill = true) },
                poster?.orNull()?.let { LoadingPicture(it, isStill = false) },
            )
            // The first occurrence wins, so a URL used as both still and poster stays in the still
            // slot.
            return candidates.distinctBy { it.url }
        }
        // Whitespace-only text counts as missing, e.g. "  " becomes null.
        private fun String.orNull(): String? = trim().ifEmpty { null }
    }
}
