package com.ixtato.player.feature.settings

/** Group grab state, held outside composition. */
private object GroupGrab {
    /**
     * Mutated directly, not observable state, so changes never trigger recomposition.
     */
    var id: String? = null
    var active = false
    /** Index to refocus; -1 = none. */
    var refocus: Int = -1
}
