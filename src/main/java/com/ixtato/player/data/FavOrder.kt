package com.ixtato.player.data

/**
 * Drag-to-order as a single KEY LIST over the Fav rows. Unknown keys (new
 * favorites) sort first, newest first; ordered ones follow the list.
 */
object FavOrder {
    /** Delta meaning "move to first". */
    const val TOP = Int.MIN_VALUE

    fun apply(favs: List<MediaRef>, order: List<String>?): List<MediaRef> {
        val pos = HashMap<String, Int>()
        // putIfAbsent keeps the FIRST occurrence so a duplicated key can't
        // sneak its later rank in front of everything
        order.orEmpty().forEachIndexed { i, k -> pos.putIfAbsent(k, i) }
        // A favorite whose key is missing from the order is treated as fresh.
        val (listed, fresh) = favs.partition { it.key in pos }
        // sortedByDescending/sortedBy: stable, ties keep input order
        return fresh.sortedByDescending { it.at } + listed.sortedBy { pos[it.key] }
    }

    /** Place [subset] (dragged ids, in their new relative order) back into their
     *  own slots within [all], leaving every other item untouched, so dragging
     *  within the filtered view never disturbs the rest of the full order. */
    fun reorderSubset(all: List<MediaRef>, subset: List<String>): List<MediaRef> {
        val byKey = all.associateBy { it.key }
        // Duplicate and unknown ids are dropped so that each slot receives at most one item.
        val ordered = subset.distinct().mapNotNull { byKey[it] }
        val members = ordered.map { it.key }.toHashSet()
        val iter = ordered.iterator()
        // Member slots are refilled in their original positions with the items in their new order.
        // For example, all [a,b,c,d] with subset [c,a] gives [c,b,a,d]. If slots outnumber items,
        // the extra slots keep their item.
        return all.map { r -> if (r.key in members && iter.hasNext()) iter.next() else r }
    }

    /** Relative list-move: shift [key] by [delta], or to the top. Return the SAME
     *  list when it's absent or already there so callers don't save a useless order. */
    fun moved(keys: List<String>, key: String, delta: Int): List<String> {
        val i = keys.indexOf(key)
        if (i < 0) return keys
        // Widening to Long keeps i + delta from overflowing for a huge delta, for example
        // Int.MAX_VALUE, before clamping to the last index.
        val j = if (delta == TOP) 0 else (i.toLong() + delta).coerceIn(0, (keys.size - 1).toLong()).toInt()
        // A no-op move returns the same instance, so callers can compare by identity.
        if (i == j) return keys
        return keys.toMutableList().also { it.removeAt(i); it.add(j, key) }
    }

    /** Move [key] by [delta] within the subset matching [among], leaving every
     *  other item untouched. */
    fun move(all: List<MediaRef>, key: String, delta: Int, among: (MediaRef) -> Boolean): List<MediaRef> =
        reorderSubset(all, moved(all.filter(among).map { it.key }, key, delta))

    // Named predicates for "movies vs series", optionally hiding adult titles.
    fun isFilm(r: MediaRef, hideAdult: Boolean): Boolean = r.type == "movie" && !(hideAdult && r.isAdult)
    fun isShow(r: MediaRef, hideAdult: Boolean): Boolean = r.type == "series" && !(hideAdult && r.isAdult)
    fun isTitle(r: MediaRef, hideAdult: Boolean): Boolean = isFilm(r, hideAdult) || isShow(r, hideAdult)
}
