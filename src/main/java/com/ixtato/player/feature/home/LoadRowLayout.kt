package com.ixtato.player.feature.home

import com.ixtato.player.data.HomeRow

/** [DeskHomeRows.layout] çağrısına bağlı suspend fonksiyon referansı. */
internal class LoadRowLayout(private val receiver: DeskHomeRows) : suspend () -> List<HomeRow> {
    /**
     * Each invoke calls layout again and caches no result between calls.
     */
    override suspend fun invoke(): List<HomeRow> = receiver.layout()
}
