/*
 * A suspend action that lets the user pick a file, reads its whole text and passes that text to
 * the backup import.
 */
package com.ixtato.player.feature.settings

import android.content.Context
import com.ixtato.player.R
import com.ixtato.player.data.Backup
import com.ixtato.player.desktop.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

internal class ImportBackupFromFile(
    private val ctx: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The open dialog has to run on the Swing thread
        val f = withContext(Dispatchers.Swing) {
            // If the dialog returns null, the action returns early and nothing is read or
            // imported.
            Files.open(str(ctx, R.string.btn_import_from_file))
        } ?: return
        // A read failure is swallowed and skips the import, so existing data stays as it was.
        runCatching { f.readText() }
            .getOrNull()?.let {
                // Exceptions thrown by the import itself are outside runCatching, so they reach
                // the caller.
                Backup.`import`(it)
            }
    }
}
