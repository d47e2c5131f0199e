package com.ixtato.player.ui

class ComponentsCastRowLambdaLambdaLambdaInlinedItemsDefaultClosure123x122x121x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
