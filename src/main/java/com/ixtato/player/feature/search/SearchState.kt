package com.ixtato.player.feature.search

/**
 * Search state that survives leaving the section. Profile-scoped — cleared
 * when the active profile changes.
 */
object SearchState {
    var profileId: String = ""
    var query: String = ""
    /** One result list per rail. */
    var hits: List<List<SearchHit>> = none()
    /**
     * -1 means no rail focused yet.
     */
    var railIndex: Int = -1
    var cellIndex: Int = 0

    /**
     * Six empty rails, so indexing any rail up to five never goes out of bounds.
     */
    fun none(): List<List<SearchHit>> = List(6) { emptyList() }

    /**
     * Resets only on a real profile change; calling again with the same id keeps query, hits and
     * focus intact.
     */
    fun forProfile(id: String) {
        if (id != profileId) { profileId = id; query = ""; hits = none(); railIndex = -1; cellIndex = 0 }
    }
}
