/*
 * Builds the first page of a series category. It counts works after version folding and hiding,
 * then reads a window of rows ordered by sort. It adds the other copies of any version groups the
 * window holds, folds them into one tile per work, passes merged categories through
 * bestCopiesSeries, and drops hidden ids. If the window cannot yield a full page, it falls back to
 * the complete category listing. LocalDb helpers supply the SQL filter, the counts and the folding
 * inputs.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.SeriesItem
import kotlinx.coroutines.CoroutineScope

/** The first [cap] visible titles of a series category, folded by version, together with
 * the category's count of works. */
internal class LocalDbReadSeriesCategoryHead(
    private val categoryId: String?,
    private val pid: String,
    private val owner: LocalDb,
    private val hidden: Set<Long>,
    private val cap: Int,
) : suspend (CoroutineScope) -> Pair<List<SeriesItem>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<SeriesItem>, Int> {
        // With no category the filter is empty and the only argument is the playlist id; otherwise
        // the category filter supplies both the extra SQL and its arguments.
        val (filterSql, filterArgs) = if (categoryId == null) "" to arrayOf(pid) else owner.catFilter(pid, "series", categoryId)
        // One readable handle serves the drop count, the window read and the copy lookup.
        val h = owner.helper.readableDatabase
        // Visible works, minus the ones that fold away as extra versions of another.
        val total = owner.countWorks("series", filterSql + owner.notIn("series_id", hidden), filterArgs) -
            owner.droppedWorks(h, "series", filterSql, filterArgs, hidden, false, LocalDbSeriesTileForCount(owner),
                { it.seriesId }, { it.vg }, { it.lg }, { it.vr }, { false })
        // Hidden ids are dropped only after folding, so a hidden copy can still shape how its
        // group folds.
        val keep: (SeriesItem) -> Boolean = { it.seriesId !in hidden }

        // Read four pages' worth so that folding and hiding still leave a full page.
        val window = cap * 4
        // For example, cap 20 reads up to 80 rows; if only 55 come back, the window held the whole
        // category and no copies are fetched.
        val head = ArrayList<SeriesItem>()
        h.rawQuery("SELECT series_id, name, cover, cat_id, vg, lg, vq, vp, vr FROM series WHERE playlist_id=?$filterSql ORDER BY sort LIMIT $window",
            filterArgs).use { while (it.moveToNext()) head.add(owner.seriesTile(it)) }
        // A full window may have cut groups short: pull in the other copies of the groups it holds.
        val rows = if (head.size < window) head else head + owner.otherCopies(h, "series", filterSql, filterArgs, head,
            { it.vg }, { it.seriesId }, LocalDbSeriesTileForCopies(owner))
        // Folding runs on the window plus the other copies, so a group cut off at the window edge
        // still folds as a whole.
        val rows2 = Versions.fold(rows, { it.vg }, { it.lg }, { it.vr })
        // Merged category ids pass the folded tiles through bestCopiesSeries; other categories use
        // the fold unchanged.
        val folded = if (LocalDb.isMerged(categoryId)) owner.bestCopiesSeries(pid, rows2) else rows2
        val tiles = folded.filter(keep)
        // Enough tiles, or the window already held the whole category.
        if (tiles.size >= cap || head.size < window) return tiles.take(cap) to total
        // Otherwise fall back to the full category listing.
        val top = owner.seriesItems(pid, categoryId).filter(keep)
        // The fallback list comes from seriesItems and is only filtered by keep here; total is the
        // same count computed above.
        return top.take(cap) to total
    }
}
