/*
 * Content-type callback for the poster items of the My List grid.
 */
package com.ixtato.player.feature.mylist

class NoPosterContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val it = items[p1];
        // Every item gets a null content type.
        return null;
    }
}
