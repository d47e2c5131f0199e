/*
 * Builds the first page of one film category together with a total count. The count comes from
 * countWorks over the fully filtered WHERE, less droppedWorks. The page comes from a limited head
 * query, which otherCopies extends when the limit cut it. The rows are then folded by version
 * group, narrowed to best copies for merged categories, filtered and capped. A short page from a
 * full head is replaced by a capped read of the whole category through vodStreams. The shownVod
 * extension at the end applies the adult and hidden filters to both page paths.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.VodStream
import kotlinx.coroutines.CoroutineScope

/**
 * The head of one VOD category, read only as deep as the page needs. The total is the counted works less
 * those the head's filters drop; when the shown head comes up short of [cap] although the head query was
 * full, the whole category is read instead.
 */
internal class LocalDbReadVodCategoryHead(
    private val categoryId: String?,
    private val pid: String,
    private val localDb: LocalDb,
    private val hideAdult: Boolean,
    private val hidden: Set<Long>,
    private val cap: Int,
) : suspend (CoroutineScope) -> Pair<List<VodStream>, Int> {

    /**
     * The total is counted over the filtered rows, then the works that the head's filters drop are
     * subtracted, so it can trail the rows a full read would show.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope): Pair<List<VodStream>, Int> {
        // Without a category the whole playlist is read.
        val (scope, binds) =
            if (categoryId == null) "" to arrayOf(pid)
            else localDb.catFilter(pid, "vod", categoryId)
        // The scope, the adult guard and the hidden ids all go into one WHERE, so the count and
        // the dropped-works pass see the same rows.
        val where = scope + (if (hideAdult) " AND (is_adult IS NULL OR is_adult<>1)" else "") + localDb.notIn("stream_id", hidden)
        // One readable handle serves the dropped-works pass, the head query and the copies query.
        val wr = localDb.helper.readableDatabase

        // The tile mapper given to droppedWorks reads rows as tiles, and the lambdas pick each
        // tile's stream id, vg, lg, vr and adult flag.
        val total =
            localDb.countWorks("vod", where, binds) -
                localDb.droppedWorks(
                    wr,
                    "vod",
                    scope,
                    binds,
                    hidden,
                    hideAdult,
                    LocalDbVodTileForCount(localDb),
                    { it.streamId },
                    { it.vg },
                    { it.lg },
                    { it.vr },
                    { it.isAdult == 1 },
                )

        // The head reads four unfolded rows per wanted card.
        val pull = cap * 4
        // Rows come in sort order, so the head is the scope's first pull rows. A head holding
        // fewer than pull rows means the query ran out, so it already holds the whole scope.
        val head = buildList {
            // The head query leaves out the adult and hidden filters. Those are applied after
            // folding, which is why the page can come up short.
            wr.rawQuery(
                    "SELECT stream_id, name, icon, ext, cat_id, is_adult, url, vg, lg, vq, vp, vr FROM vod WHERE playlist_id=?" +
                        scope + " ORDER BY sort LIMIT $pull",
                    binds,
                )
                .use { while (it.moveToNext()) add(localDb.vodTile(it)) }
        }

        // A head cut by the limit gets the other copies of its version groups added before folding.
        val rows =
            if (head.size < pull) head
            else head + localDb.otherCopies(wr, "vod", scope, binds, head, { it.vg }, { it.streamId }, LocalDbVodTileForCopies(localDb))
        // Folding joins copies of one version group into a single card, so it runs only after the
        // other copies are added.
        val folded = Versions.fold(rows, { it.vg }, { it.lg }, { it.vr })
        // For a merged category the folded list goes through bestCopiesVod before filtering; other
        // categories use the folded list as it is.
        val candidates = if (LocalDb.isMerged(categoryId)) localDb.bestCopiesVod(pid, folded) else folded

        // With a cap of 10 the head pulls 40 rows. If those fold and filter down to fewer than 10
        // cards, the whole category is read.
        val page = candidates.shownVod(hideAdult, hidden).take(cap)
        // A short page from a full head falls back to the whole category.
        if (page.size >= cap || head.size < pull) return page to total
        // This fallback reads the category without folding, and it keeps the total from the head's
        // count.
        return localDb.vodStreams(pid, categoryId).shownVod(hideAdult, hidden).take(cap) to total
    }
}

/** Drops adult rows when adult content is hidden, and every row whose stream id is hidden. */
private fun List<VodStream>.shownVod(hideAdult: Boolean, hidden: Set<Long>): List<VodStream> =
    filterNot { (hideAdult && it.isAdult == 1) || it.streamId in hidden }
