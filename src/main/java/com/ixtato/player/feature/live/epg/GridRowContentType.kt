/*
 * Index-to-content-type function for the grid's rows, in the shape a Compose lazy layout takes for
 * contentType.
 */
package com.ixtato.player.feature.live.epg

class GridRowContentType(private val items: List<EpgRow>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The row is looked up but every row shares the same content type
        items[index]
        // Every index maps to the same content type, so Compose can reuse any row's composition
        // for any other. The lookup still throws on an out-of-range index.
        return "row"
    }
}
