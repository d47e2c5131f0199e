package com.ixtato.player.data

import com.ixtato.player.core.net.LiveStream

/**
 * Drops the rows flagged as backup lines of another stream ([LiveStream.backupOf] nonzero).
 * Returns the list itself when it holds no such rows.
 */
fun List<LiveStream>.withoutBackupLines(): List<LiveStream> =
    if (none { it.backupOf != 0L }) {
        // Skipping the filter avoids copying the list when nothing would be removed.
        this
    } else {
        filter { it.backupOf == 0L }
    }
