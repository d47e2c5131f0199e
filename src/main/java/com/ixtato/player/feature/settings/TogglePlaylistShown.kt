/*
 * Suspend action that asks Graph to flip one profile's shown flag, shows a toast when the change
 * is refused, and rebuilds the list whatever the outcome.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Graph
import com.ixtato.player.data.Profile
import com.ixtato.player.ui.tv.Toasts
import kotlinx.coroutines.CoroutineScope

internal class TogglePlaylistShown(
    private val p: Profile,
    private val shown: Boolean,
    private val ctx: Context,
    private val rebuild: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // setProfileShown reports false when the change was refused.
        val ok = Graph.setProfileShown(p.id, !shown)
        if (!ok) {
            // ctx only turns the string resource into text; Toasts.show receives a plain string.
            Toasts.show(ctx.getString(R.string.msg_last_playlist_on))
        }
        // Runs whether or not the change succeeded, so the list reflects the stored state.
        rebuild()
    }
}
