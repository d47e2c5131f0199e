package com.ixtato.player.data

internal object ContinueWatchingPickClosure2 : (MediaRef) -> Nothing? {
    /**
     * Always returns null; behaves the same as ContinueWatchingPickClosure.
     */
    override fun invoke(it: MediaRef): Nothing? = null
}
