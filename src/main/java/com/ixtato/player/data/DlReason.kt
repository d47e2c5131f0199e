/*
 * Fixed lowercase string codes for download reasons; some values differ from their constant names,
 * such as NOT_FOUND holding notfound.
 */
package com.ixtato.player.data

object DlReason {
    const val USER = "user"; const val WATCHING = "watching"; const val NETWORK = "network"
    const val BUSY = "busy"; const val SPACE = "space"; const val REFUSED = "refused"
    const val NOT_FOUND = "notfound"; const val NOT_VIDEO = "notvideo"; const val OFF = "off"
    const val MISSING = "missing"; const val STORAGE = "storage"; const val FAILED = "failed"
}
