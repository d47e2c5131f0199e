package com.ixtato.player.feature.profiles

import com.ixtato.player.data.Graph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

object ViewerGate {
    /** Bu oturumda bir profil seçildi mi. */
    @Volatile var chosen: Boolean = false

    /** Profil seçimi istenecek mi. */
    @Volatile var ask: Boolean = false

    private val picked = MutableStateFlow(false)

    /**
     * Birden fazla profil varsa kapıyı kurar.
     * [chosen] veya seçim zaten yapılmışsa kapıyı kapatır; liste alınamazsa da false döner.
     */
    suspend fun prepare(): Boolean {
        // Once a pick has been made, the gate stays closed and the viewer list is not fetched
        // again.
        if (chosen || picked.value) {
            ask = false
            return ask
        }
        // A failed lookup counts as a single profile, so startup is never blocked by an error.
        ask = try {
            Graph.viewers.list().size > 1
        } catch (_: Throwable) {
            false
        }
        return ask
    }

    /** Seçim bekleyen açık kapı var mı. */
    fun pending(): Boolean = ask && !picked.value

    /** Profil seçilene kadar bekler; kapı zaten kapalıysa anında döner. */
    suspend fun awaitPicked() {
        // When ask is false this returns at once; otherwise it suspends until done() sets picked
        // to true.
        if (ask) picked.first { it }
    }

    /** Seçimi tamamlandı olarak işaretler. */
    fun done() {
        picked.value = true
    }

    /**
     * Clears both flags and the picked state so the next prepare() queries profiles again.
     */
    internal fun reset() {
        chosen = false
        ask = false
        picked.value = false
    }
}
