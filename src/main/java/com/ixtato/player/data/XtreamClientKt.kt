package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream

/**
 * Drops the rows flagged as backup lines of another stream ([LiveStream.backupOf] nonzero).
 * Returns [list] itself when it holds no such rows.
 */
fun withoutBackupLines(list: List<LiveStream>): List<LiveStream> =
    if (list.none { it.backupOf != 0L }) {
        // Skipping the filter avoids copying the list when nothing would be removed.
        list
    } else {
        list.filter { it.backupOf == 0L }
    }
