/*
 * Holds mutable player volume state: level starts at 100, unmuted.
 */
package com.ixtato.player.feature.player

internal object PlayerVolume {
    var level = 100
    var muted = false
}
