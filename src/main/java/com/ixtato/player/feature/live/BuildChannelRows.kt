/*
 * Builds one category's channel list as a suspend callable. For the favourites category it takes
 * the model's favourites that favShown accepts. For any other category it turns each client and
 * stream pair into a ref with model.toRef, using catMap and srcMap, and keeps the refs that
 * model.keep accepts. oneRowEach then reduces the list to one row per channel, and channelSort
 * orders the result. The scope argument is unused.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.core.net.LiveStream
import com.ixtato.player.data.MediaRef
import com.ixtato.player.data.XtreamClient
import com.ixtato.player.feature.live.epg.oneRowEach
import com.ixtato.player.ui.StreamName
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope

/** Builds the channel rows for `catId`: favourites or the kept streams of the category,
 *  one row per channel, then sorted by the model's channel sort. */
internal class BuildChannelRows(
    private val catId: String,
    private val model: LiveModel,
    private val streams: List<kotlin.Pair<XtreamClient, LiveStream>>,
    private val catMap: HashMap<String, String?>,
    private val srcMap: HashMap<Long, String?>
) : suspend (CoroutineScope) -> List<MediaRef> {
    /**
     * Example with channelSort 2: recentKeys [b, a] gives positions b→0 and a→1. Rows [a, c, b]
     * then sort to [b, a, c], and c goes last at Int.MAX_VALUE. With channelSort 1, the sort key
     * is the cleaned title in lower case.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MediaRef> {
        // Favourites ignore the stream list and the category filters, showing only those favShown
        // accepts.
        val rows = if (catId == FAV) {
            model.favorites.filter { model.favShown(it) }
        } else {
            // toRef and keep read the same catMap and srcMap, so mapping and filtering see the
            // same category data.
            streams
                .map { (c, st) -> model.toRef(catMap, srcMap, c, st) }
                .filter { model.keep(catMap, it) }
        }
        // One row per channel.
        val r = rows.oneRowEach()
        // Any channelSort other than 1 or 2 leaves the order as built.
        return when {
            // Favourites keep their own order.
            catId == FAV -> r
            // By name.
            model.channelSort == 1 -> r.sortedBy { StreamName.parse(it.title).clean.lowercase() }
            // Last watched: recentKeys order; channels not in it go last.
            model.channelSort == 2 -> {
                // If a key appears twice in recentKeys, associate keeps its last index.
                val pos = model.recentKeys.withIndex().associate { (i, k) -> k to i }
                // sortedBy is stable, so channels missing from recentKeys keep provider order
                // among themselves at the end.
                r.sortedBy { pos[it.key] ?: Int.MAX_VALUE }
            }
            else -> r // provider order, untouched
        }
    }
}
