/*
 * A suspend action for a settings entry that runs one update check and branches on whether an
 * offer came back. The scope argument goes unused and nothing is returned, so the only visible
 * result is the toast or the stored offer.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.data.AppUpdater
import com.ixtato.player.data.UpdateOffer
import kotlinx.coroutines.CoroutineScope

/**
 * Check for an app update. Two outcomes:
 *  - An update exists → stash the offer in [UpdateOffer] and call
 *    [onClose].
 *  - No update → show a toast via [buildSectionToast].
 */
internal class CheckAppUpdate(
    private val ctx: Context,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result means no update; the true argument is passed through as given.
        val up: AppUpdater.Available? = AppUpdater.checkForUpdate(ctx, true)
        if (up == null) {
            buildSectionToast(ctx, 757)
        } else {
            // The offer is stored before closing so whatever runs after onClose can find it.
            UpdateOffer.pending = up
            onClose()
        }
    }
}
