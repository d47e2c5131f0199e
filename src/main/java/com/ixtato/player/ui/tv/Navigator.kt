package com.ixtato.player.ui.tv

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Pila de navegación simple sobre una lista observable por Compose.
 */
class Navigator(start: Screen) {
    /**
     * Starts with one screen, and no method here leaves it empty, so top and replace never hit an
     * empty list.
     */
    val stack: SnapshotStateList<Screen> = mutableStateListOf<Screen>(start)

    val top: Screen get() = stack.last()

    fun navigate(s: Screen) { stack.add(s) }

    /** Sustituye toda la pila. */
    fun reset(s: Screen) {
        stack.clear(); stack.add(s)
    }

    /** Sustituye la pantalla de arriba sin cambiar el tamaño de la pila. */
    fun replace(s: Screen) {
        stack[stack.size - 1] = s
    }

    /**
     * @return true si se quitó una pantalla; false si solo queda una.
     */
    fun pop(): Boolean {
        // The bottom screen is never removed; reset is the only way to change it.
        if (stack.size <= 1) return false
        stack.removeAt(stack.size - 1)
        return true
    }
}
