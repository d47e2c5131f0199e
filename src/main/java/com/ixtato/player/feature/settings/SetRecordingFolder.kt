/*
 * Checks and stores a picked recordings folder, run as a coroutine block from the recordings
 * section's folder picker.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.data.Graph
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Persist a new recording folder, then rebuild the section so the
 * row's subtitle refreshes. Shows a toast instead when the picked
 * folder can't be created or written to, and stores nothing.
 */
internal class SetRecordingFolder(
    private val picked: File,
    private val rebuild: () -> Unit,
    private val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // mkdirs may return false for an existing folder, so success is judged by isDirectory and
        // canWrite; any thrown exception counts as failure.
        val ok = runCatching { picked.mkdirs(); picked.isDirectory && picked.canWrite() }.getOrDefault(false)
        // A failed check returns before anything is saved, so the stored folder and the section
        // stay as they were.
        if (!ok) {
            buildSectionToast(ctx, 554)
            return
        }
        // The absolute path is stored so a relative picked file still resolves later.
        Graph.recordings.setFolder(picked.absolutePath)
        // rebuild is reached only after setFolder has returned, never on the failure path above.
        rebuild()
    }
}
