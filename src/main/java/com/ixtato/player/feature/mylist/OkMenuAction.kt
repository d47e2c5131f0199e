/*
 * Zero-argument callback that passes its captured MediaRef and the shared menu state to setMenuFor
 * when invoked.
 */
package com.ixtato.player.feature.mylist

import androidx.compose.runtime.MutableState

internal class OkMenuAction(
    private val r: com.ixtato.player.data.MediaRef,
    private val menuFor: MutableState<com.ixtato.player.data.MediaRef?>,
) : () -> Unit {
    override fun invoke() {
        setMenuFor(menuFor = menuFor, value = r)
    }
}
