/*
 * Exposes LocalDb.seriesTile as a (Cursor) -> SeriesItem function bound to one LocalDb instance.
 */
package com.ixtato.player.data

import android.database.Cursor
import com.ixtato.player.core.net.SeriesItem

/** Bound reference to [LocalDb.seriesTile]. */
internal class LocalDbSeriesTileForCount(private val receiver: LocalDb) : (Cursor) -> SeriesItem {
    /**
     * Adds no logic, so each result is whatever the receiver's seriesTile returns.
     */
    override fun invoke(p0: Cursor): SeriesItem = receiver.seriesTile(p0)
}
