/*
 * Collects strings by showing each one as a toast through Toasts.show, with the flag set to true.
 */
package com.ixtato.player.desktop

import com.ixtato.player.ui.tv.Toasts
import kotlinx.coroutines.flow.FlowCollector

internal object ToastRecorderMessage : FlowCollector<String> {
    /**
     * Every emitted string is shown as a toast, flagged true.
     */
    override suspend fun emit(value: String) {
        Toasts.show(value, true)
    }
}
