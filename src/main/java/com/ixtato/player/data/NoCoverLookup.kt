/*
 * A media reference lookup that yields nothing for every input.
 */
package com.ixtato.player.data

internal object NoCoverLookup : (MediaRef) -> Nothing? {
    /**
     * Always returns null, for callers that need a lookup yielding nothing.
     */
    override fun invoke(it: MediaRef): Nothing? = null
}
