/*
 * A media reference lookup whose only result is null.
 */
package com.ixtato.player.data

internal object NoWorkLookup : (MediaRef) -> Nothing? {
    /**
     * Always returns null; behaves the same as NoCoverLookup.
     */
    override fun invoke(it: MediaRef): Nothing? = null
}
