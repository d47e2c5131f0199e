package com.ixtato.player.ui

/** Default item key selector: yields no key for any item. */
object NoCastContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item; returning null lets the list fall back to index-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
