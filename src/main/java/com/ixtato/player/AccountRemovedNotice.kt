/*
 * Holds one pending code; takeCode returns it and resets it to null.
 */
package com.ixtato.player

object AccountRemovedNotice {
    @Volatile var code: String? = null
    fun takeCode(): String? { val c = code; code = null; return c }
}
