package com.ixtato.player.data

/** Diff compattato tra ordine base e ordine desiderato. */
object GroupMoves {

    /** id spostati (non già in una LIS con l'ordine base) -> id a cui andare dopo ("" = in testa). */
    fun from(base: List<String>, wanted: List<String>): List<Pair<String, String>> {
        val inW = wanted.toHashSet()
        val b = base.filter { it in inW }
        val pos = b.withIndex().associate { it.value to it.index }
        val w = wanted.filter { pos.containsKey(it) }
        // Only ids present in both lists count. The items whose base positions form the longest
        // increasing run stay put, so the list of moves is as short as possible. Example: base
        // a,b,c and wanted c,a,b give positions 2,0,1; a and b are kept and the result is [c to
        // ""].
        val keep = lis(w.map { pos.getValue(it) })
        return w.withIndex()
            .filter { it.index !in keep }
            .map { it.value to (if (it.index > 0) w[it.index - 1] else "") }
    }

    /** Indici della sottosequenza crescente piu' lunga (i fermi implicitamente). */
    private fun lis(seq: List<Int>): Set<Int> {
        val tails = ArrayList<Int>(); val tailAt = ArrayList<Int>()
        val prev = IntArray(seq.size)
        for ((i, v) in seq.withIndex()) {
            var lo = 0; var hi = tails.size
            while (lo < hi) { val mid = (lo + hi) / 2; if (tails[mid] < v) lo = mid + 1 else hi = mid }
            if (lo == tails.size) { tails.add(v); tailAt.add(i) } else { tails[lo] = v; tailAt[lo] = i }
            // prev links each index to the tail of the shorter run it extends. Walking back from
            // the last tail rebuilds one longest run.
            prev[i] = if (lo > 0) tailAt[lo - 1] else -1
        }
        val out = HashSet<Int>(); var k = if (tailAt.isEmpty()) -1 else tailAt.last()
        while (k >= 0) { out.add(k); k = prev[k] }
        return out
    }

    /** Applica gli spostamenti all'ordine base. */
    fun apply(base: List<String>, moves: List<Pair<String, String>>): List<String> {
        if (moves.isEmpty()) return base
        val at = base.withIndex().associate { it.value to it.index }
        // If an id repeats, it keeps its first position in the order but takes the last anchor
        // given.
        val moved = LinkedHashMap<String, String>()
        for ((id, after) in moves) if (at.containsKey(id)) moved[id] = after
        val list = base.filter { it !in moved }.toMutableList()
        for ((id, after) in moved) {
            when {
                after.isEmpty() -> list.add(0, id)
                else -> {
                    val k = list.indexOf(after)
                    if (k >= 0) list.add(k + 1, id)
                    else {
                        // ancora sparita -> vicino al punto originale
                        val i = list.indexOfFirst { (at[it] ?: Int.MAX_VALUE) > at.getValue(id) }
                        if (i < 0) list.add(id) else list.add(i, id)
                    }
                }
            }
        }
        return list
    }

    /** Sceglie il diff compattato piu' corto tra ordine base e ordine per id numerico. */
    fun legacy(base: List<String>, order: List<String>): List<Pair<String, String>> {
        val byPanel = from(base, order)
        // Ids that are not numbers sort after the numeric ones, and ties are broken by text.
        val byImport = from(base.sortedWith(compareBy({ it.toLongOrNull() ?: Long.MAX_VALUE }, { it })), order)
        return if (byImport.size < byPanel.size) byImport else byPanel
    }
}
