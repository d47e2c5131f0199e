package com.ixtato.player.desktop

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Minimal [Context] for the desktop shell: provides `filesDir`, `cacheDir`,
 * `databasesDir` and string lookup. Data folder layout:
 *   IXTATO_ROOT if set
 *   windows  %LOCALAPPDATA%/IxtaTo Data
 *   linux    ~/.local/share/ixtato
 */
class DesktopContext(private val root: File, val language: String = "") : Context() {
    private val filesDirectory = File(root, "files").apply { mkdirs() }
    private val cacheDirectory = File(root, "cache").apply { mkdirs() }
    private val databasesDirectory = File(root, "databases").apply { mkdirs() }

    override val filesDir: File get() = filesDirectory
    override val cacheDir: File get() = cacheDirectory
    override val databasesDir: File get() = databasesDirectory

    /**
     * Resolved on each call, so a change of the OS default locale is picked up without recreating
     * the context.
     */
    override fun getString(resId: Int): String = Strings.get(resId, effectiveLanguage())

    // Without an explicit `language`, follows the OS locale if it is supported,
    // otherwise falls back to English.
    private fun effectiveLanguage(): String {
        if (language.isEmpty()) {
            val os = Locale.getDefault().language
            return if (os in Strings.languages) os else "en"
        }
        return language
    }

    /**
     * Returns a new context over the same root; the receiver's language is left unchanged.
     */
    fun withLanguage(tag: String): DesktopContext = DesktopContext(root, tag)

    companion object {
        const val DATA_FOLDER = "IxtaTo Data"

        val root: File by lazy {
            // IXTATO_ROOT wins over every platform default and skips the old-folder migration.
            System.getenv("IXTATO_ROOT")?.let { return@lazy File(it).apply { mkdirs() } }
            val local = System.getenv("LOCALAPPDATA")
                ?: return@lazy File(System.getProperty("user.home"), ".local/share/ixtato").apply { mkdirs() }
            val data = File(local, DATA_FOLDER)
            // One-time move of the old "IxtaTo" data folder
            if (!data.exists()) moveOldData(File(local, "IxtaTo"), data)
            data.apply { mkdirs() }
        }

        // Shares the lazily resolved root, so the folder is chosen and migrated once per process.
        val instance: DesktopContext by lazy { DesktopContext(root) }

        // Moves the known entries of the old folder into the new one; falls back
        // to copying when a move fails.
        private fun moveOldData(old: File, data: File) {
            val items = listOf("files", "databases", "logs", "window.properties")
                .map { File(old, it) }.filter { it.exists() }
            // Nothing to migrate: the new folder is still created by the caller.
            if (items.isEmpty()) return
            data.mkdirs()
            for (f in items) {
                // Files.move fails when the target already exists or lies on another volume; the
                // copy then leaves the old entry in place.
                runCatching { java.nio.file.Files.move(f.toPath(), File(data, f.name).toPath()) }
                    .onFailure { runCatching { f.copyRecursively(File(data, f.name)) } }
            }
        }
    }
}
