package com.ixtato.player.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Registre process-wide des lignes de connexion utilisées par les lectures en cours.
 *
 * Chaque lecteur appelle [report] avec l'URL qu'il lit, ou `null` pour libérer sa ligne ;
 * [lines] expose l'ensemble courant des lignes utilisées.
 */
object PlaybackUse {

    /** Ligne inconnue : l'URL n'a pas permis d'en extraire une. */
    const val ANY = "*"

    private val owners = HashMap<Any, String>() // clé = propriétaire → ligne, ANY si inconnue

    private val _lines = MutableStateFlow<Set<String>>(emptySet())
    val lines: StateFlow<Set<String>> = _lines

    /**
     * Rappelé (dans le thread du report) quand l'ensemble change.
     */
    @Volatile
    var onChange: ((Set<String>) -> Unit)? = null

    /** Déclare/ajuste la ligne tirée par [owner] ; `null` la libère. Idempotent. */
    fun report(owner: Any, url: String?) {
        val line = if (url.isNullOrBlank() || MediaUrls.isLocal(url)) {
            null // URL absente ou locale : aucune ligne
        } else {
            MediaUrls.lineOf(url) ?: ANY
        }
        val snapshot = synchronized(owners) {
            // Returning inside the lock skips the publish and callback when the owner's line is
            // unchanged, which makes repeated reports idempotent.
            if (owners[owner] == line) return
            if (line == null) owners.remove(owner) else owners[owner] = line
            // This is a set, so two owners on the same line count once.
            owners.values.toSet()
        }
        // Publishing happens outside the lock, so concurrent reports may deliver snapshots out of
        // order.
        _lines.value = snapshot
        onChange?.invoke(snapshot)
    }
}
