/*
 * Wraps DeskHomeRows.read as a suspend (HomeRow) -> HomeRowData value; each invoke forwards the
 * row to the held receiver.
 */
package com.ixtato.player.feature.home

import com.ixtato.player.data.HomeRow
import com.ixtato.player.data.HomeRowData

/** [DeskHomeRows.read] çağrısına bağlı suspend fonksiyon referansı. */
internal class ReadRowData(private val receiver: DeskHomeRows) : suspend (HomeRow) -> HomeRowData {
    override suspend fun invoke(row: HomeRow): HomeRowData = receiver.read(row)
}
