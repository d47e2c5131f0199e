/*
 * Holds a single volatile flag that starts false for callers to share.
 */
package com.ixtato.player

object LiveStart {
    @Volatile var fresh: Boolean = false
}
