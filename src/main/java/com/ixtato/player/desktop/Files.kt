package com.ixtato.player.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager

/** Native save/open system dialogs via AWT FileDialog. */
object Files {
    fun save(title: String, name: String): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
        d.file = name
        d.isVisible = true
        // A cancelled dialog leaves file null, which is returned as null.
        return d.file?.let { File(d.directory, it) }
    }

    fun open(title: String, pattern: String = "*.json"): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        // Sets the initial file-name field to the pattern; this is not a filter on every platform.
        d.file = pattern
        d.isVisible = true
        return d.file?.let { File(d.directory, it) }
    }

    // Folder picker via JFileChooser, directories only; starts at `start`,
    // or at its parent when `start` is not a directory.
    fun folder(title: String, start: File?): File? {
        // Failure to apply the system look and feel is ignored and the default one is kept.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
        val dir = start?.takeIf { it.isDirectory } ?: start?.parentFile
        val c = JFileChooser(dir)
        c.dialogTitle = title
        c.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        c.isAcceptAllFileFilterUsed = false
        return if (c.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
    }
}
