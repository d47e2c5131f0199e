/*
 * Predicate over refs that hands each call to the held model's favShown, so the answer follows the
 * model's state at the moment of the call.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.MediaRef

/** Reference to [LiveModel.favShown] on the given model. */
internal class FavouriteShownFilter(private val receiver: LiveModel) : (MediaRef) -> Boolean {
    /**
     * Lets favShown be passed as a function value bound to this model.
     */
    override fun invoke(ref: MediaRef): Boolean {
        return receiver.favShown(ref)
    }
}
