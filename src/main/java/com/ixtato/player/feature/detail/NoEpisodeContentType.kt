/*
 * Gives every list index a null content type, so all entries share one type.
 */
package com.ixtato.player.feature.detail

class NoEpisodeContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Always yields null, yet still reads items[index], so a bad index throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
