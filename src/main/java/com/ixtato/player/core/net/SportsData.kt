/*
 * Holds a parsed sports guide and serves league and sport lookups by key from maps built lazily on
 * the first call.
 */
package com.ixtato.player.core.net

/** Parsed sports guide with lookups of leagues and sports by key. */
data class SportsData(
    val now: Long,
    val sports: List<Sport>,
    val leagues: List<SportLeague>,
    val events: List<SportEvent>,
    val teamEvents: List<SportEvent> = emptyList(),
) {
    /**
     * Where keys repeat, the later entry wins, and lookups of unknown keys return null.
     */
    private val leagueByKey by lazy { leagues.associateBy { it.key } }
    private val sportByKey by lazy { sports.associateBy { it.key } }

    fun league(key: String) = leagueByKey[key]
    fun sport(key: String) = sportByKey[key]

    companion object {
        val EMPTY = SportsData(0L, emptyList(), emptyList(), emptyList())
    }
}
