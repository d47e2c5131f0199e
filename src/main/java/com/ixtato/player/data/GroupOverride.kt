package com.ixtato.player.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A playlist's group preferences: hidden, renamed and reordered categories, plus hidden and
 * PIN-restricted channels. [moves] are `[id, after]` pairs from [GroupMoves.from]; [order] is the
 * older explicit order.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GroupOverride(
    @JsonNames("a") val hidden: Set<String> = emptySet(),
    @JsonNames("b") val renames: Map<String, String> = emptyMap(),
    @JsonNames("c") val order: List<String> = emptyList(),
    @JsonNames("d") val moves: List<List<String>> = emptyList(),
    @JsonNames("e") val hiddenChannels: Set<String> = emptySet(),
    @JsonNames("f") val restrictedChannels: Set<String> = emptySet(),
    @JsonNames("g") val restrictedCats: Set<String> = emptySet(),
) {
    /** [base] ids in the order shown: the stored moves, else the legacy [order], applied to [base]. */
    fun shownOrder(base: List<String>): List<String> = GroupMoves.apply(
        base,
        if (moves.isNotEmpty()) moves.filter { it.size == 2 }.map { it[0] to it[1] }
        else GroupMoves.legacy(base, order),
    )
}
