/*
 * Key callback for the poster items: looks up the item at an index and passes both to the key
 * lambda.
 */
package com.ixtato.player.feature.mylist

class PosterKeyAt(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // Key for index p1; p1 must be a valid index into items.
        return key.invoke(p1, items[p1]);
    }
}
