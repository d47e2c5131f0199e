/*
 * A suspend action that asks for a save location, serialises the backup to JSON and writes it to
 * the chosen file. The save dialog suggests a fixed default file name.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Backup
import com.ixtato.player.desktop.Files
import com.ixtato.player.ui.tv.Toasts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

internal class ExportBackupToFile(
    private val ctx: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The save dialog has to run on the Swing thread
        val f: File = withContext(Dispatchers.Swing) {
            // A null result means the dialog was dismissed, so nothing is exported or written.
            Files.save(str(ctx, R.string.btn_export_to_file), "ixtato-backup.json")
        } ?: return
        // The export runs only after a file has been chosen, so dismissing the dialog does no
        // backup work.
        val json: String = Backup.export()
        // A failed write shows no toast; only a successful write confirms the saved file name.
        runCatching { f.writeText(json) }
            .onSuccess {
                // The toast shows only the file's name, not its full path.
                Toasts.show(f.name)
            }
    }
}
