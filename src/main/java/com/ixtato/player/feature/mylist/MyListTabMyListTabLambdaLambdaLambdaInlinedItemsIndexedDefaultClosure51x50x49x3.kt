package com.ixtato.player.feature.mylist

class MyListTabMyListTabLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure51x50x49x3(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val it = items[p1];
        // Every item gets a null content type.
        return null;
    }
}
