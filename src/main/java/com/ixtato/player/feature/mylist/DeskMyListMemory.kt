/*
 * Keeps a single mutable, process-wide openedKey that starts as null.
 */
package com.ixtato.player.feature.mylist

    internal object DeskMyListMemory {
        var openedKey: String? = null
    }
