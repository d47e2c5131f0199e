/*
 * Holds one process-wide mutable window reference, null until something assigns it.
 */
package com.ixtato.player.desktop

import java.awt.Window

/** 主窗口句柄。 */
object MainWindow {
    var window: Window? = null
}
