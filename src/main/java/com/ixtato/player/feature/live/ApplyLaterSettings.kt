/*
 * Collects the settings flow for a live model. The caller starts the shared flag at true, so the
 * value current when collection begins is not applied again. Each later change calls applyDisplay
 * and then applySort.
 */
package com.ixtato.player.feature.live

import com.ixtato.player.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

// Skips the first emission, then applies display and sort settings for each later one.
internal class ApplyLaterSettings(
    private val first: AtomicReference<Boolean?>,
    private val model: LiveModel
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Only a stored true skips; null or false applies the settings, and the flag is cleared so
        // later emissions apply.
        if (first.get() == true) { first.set(false); return }
        // Display is applied before sort on every later emission.
        model.applyDisplay(value)
        model.applySort(value)
    }
}
