package com.ixtato.player.data

/** Multi-genre splitting + chip building. */
object GenreSplit {
    /** An item may carry several genres ("Drama, Crime" / "Kids, Sci-Fi"),
     *  joined with ',' '/' or '|'. Returns the trimmed, non-empty parts. */
    fun of(raw: String?): List<String> =
        raw?.split(',', '/', '|')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()

    /**
     * A null genre is the "All" chip, and `matches` treats it as matching every item.
     */
    data class Chip(val genre: String?, val count: Int)

    /** Genre chips: "All" (null genre, counting every item), then each genre
     *  counted by how many items it covers, most-covered first. */
    fun chips(rawGenres: List<String>): List<Chip> {
        // The insertion order kept by LinkedHashMap, together with the stable sort, means genres
        // with equal counts stay in the order they were first seen.
        val counts = LinkedHashMap<String, Int>()
        // An item counts once per part, so a duplicate part such as "Drama, Drama" adds two. Empty
        // or null entries add nothing to the genre counts but still count toward "All".
        for (raw in rawGenres) for (g in of(raw)) counts[g] = (counts[g] ?: 0) + 1
        return listOf(Chip(null, rawGenres.size)) +
            counts.entries.sortedByDescending { it.value }.map { Chip(it.key, it.value) }
    }

    /** True when `raw` belongs to the picked chip — the same splitting the
     *  chips counted with; a null genre matches everything. */
    fun matches(raw: String?, genre: String?): Boolean =
        genre == null || of(raw).contains(genre)
}
