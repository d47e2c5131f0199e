package com.ixtato.player.desktop

/**
 * Holds the current fullscreen toggle action; a no-op until replaced.
 */
internal object FullscreenKey {
    /**
     * Callers invoke this unconditionally, so it must stay non-null.
     */
    var toggle: () -> Unit = {}
}
