/*
 * Click action for a poster tile: open records the title as opened last and opens its movie or
 * series detail.
 */
package com.ixtato.player.feature.mylist

import com.ixtato.player.data.MediaRef

internal class OpenPosterTitle(private val r: MediaRef, private val onOpenSeries: (Long, String?) -> Unit, private val onOpenMovie: (Long, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        // Select action: open picks the series or movie callback from r.
        open(onOpenSeries, onOpenMovie, r);
    }
}
