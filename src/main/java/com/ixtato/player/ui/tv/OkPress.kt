package com.ixtato.player.ui.tv

import androidx.compose.ui.input.key.KeyEvent

/**
 * Distingue OK corto de OK largo: acumula el hold entre key-down y key-up.
 * Un key-down repetido mientras se mantiene la tecla marca la pulsación
 * como larga.
 */
class OkPress {
    private var down = false
    private var isLong = false
    private var downAt = 0L

    /** @return true si la tecla fue OK (consumida aquí); en ese caso
     *  onLong/onShort se invocan según la duración del hold. */
    fun handle(e: KeyEvent, onShort: () -> Unit, onLong: () -> Unit): Boolean {
        // Non-OK keys return false so other handlers can take them.
        if (!Keys.isOk(e)) return false
        when {
            Keys.down(e) -> if (!down) {
                // Only the first key-down starts the timer; repeats arriving more than 450 ms
                // later mark the press long.
                down = true; isLong = false; downAt = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - downAt > 450) {
                isLong = true // auto-repetición de la MISMA pulsación
            }
            Keys.up(e) -> {
                // Larga si ya se vio un auto-repeat del down (isLong) o si
                // el hold medido al key-up supera los 600ms.
                val wasLong = isLong || (down && System.currentTimeMillis() - downAt > 600)
                // State is cleared before the callback runs, so a callback that causes new presses
                // starts fresh. A key-up with no prior down counts as short.
                down = false; isLong = false
                if (wasLong) onLong() else onShort()
            }
        }
        return true
    }
}
