@file:JvmName("BorderlessFullscreenKt")

package com.ixtato.player.desktop

import java.awt.Frame
import java.awt.Window

/** True when this window is a [Frame] that is maximized both horizontally and vertically. */
fun Window.isMaximizedFrame(): Boolean =
    this is Frame && (extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
