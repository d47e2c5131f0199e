package com.ixtato.player.feature.catalog

import com.ixtato.player.data.MediaRef

/** Filter that tells whether a favourite is shown for the current kind of catalog. */
internal class IsFavouriteShown(
    private val isSeries: Boolean,
) : (MediaRef) -> Boolean {
    /**
     * The decision rests on favShown, with only the catalog kind as context.
     */
    override fun invoke(mediaRef: MediaRef): Boolean = favShown(isSeries, mediaRef)
}
