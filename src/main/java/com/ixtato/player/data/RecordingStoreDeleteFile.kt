/*
 * A coroutine body that deletes the file of one recording by passing its path and the optional SMB
 * settings to RecordingFiles.delete.
 */
package com.ixtato.player.data

import com.ixtato.player.playback.RecordingFiles

import kotlinx.coroutines.CoroutineScope

/** Удаляет файл записи [r] с учётом настроек [smb]. */
internal class RecordingStoreDeleteFile(
    private val r: Recording,
    private val smb: SmbConfig?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; deletion depends only on the recording path and the given SMB settings.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        RecordingFiles.delete(r.path, smb)
    }
}
