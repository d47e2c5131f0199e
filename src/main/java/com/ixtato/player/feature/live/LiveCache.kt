package com.ixtato.player.feature.live

import com.ixtato.player.data.XtreamClient
import java.util.HashMap

/** Cached models keyed by (profile, catchupOnly, locale), so each keeps its own browsing state. */
object LiveCache {
    /**
     * Plain HashMap with no locking, so get and clear are expected on one thread.
     */
    private val models = HashMap<String, LiveModel>()

    fun get(client: XtreamClient, catchupOnly: Boolean, ctx: android.content.Context): LiveModel {
        // Key on the app locale too, so a locale change builds a new model with the new strings.
        val key = "${client.profile.id}|$catchupOnly|${com.ixtato.player.core.LocaleHelper.current(ctx)}"
        // Reuse only when the client is for the same profile, unchanged, and the library sync seq hasn't changed.
        models[key]?.let { if (it.client.profile == client.profile && it.seq == com.ixtato.player.data.Graph.librarySyncSeq) return it }
        // A stale entry under the same key is replaced here, not kept alongside.
        return LiveModel(client, catchupOnly, ctx.getString(com.ixtato.player.R.string.live_cat_all), ctx.getString(com.ixtato.player.R.string.live_cat_favorites)).also { models[key] = it }
    }

    /** Drops all cached models. */
    fun clear() = models.clear()
}
