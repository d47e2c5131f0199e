package com.ixtato.player.data

import com.ixtato.player.core.net.Category
import java.util.Locale

/** Collapses duplicate IPTV categories into canonical ones for display. The trimmed name is the display
 *  name unless the key names a known genre. Categories sharing a non-blank key are merged into one. */
object CategoryMerge {

    /** The canonical name for one IPTV category. Order: (1) a genre label via [GenreNames] for a
     *  "g:<id>" key in the given [locale]; (2) the trimmed source-provided name, which may be empty. */
    fun nameOf(mk: String, mn: String, locale: Locale = Locale.getDefault()): String {
        mk.takeIf { it.startsWith("g:") }?.removePrefix("g:")?.toIntOrNull()
            ?.let { GenreNames.of(it, locale) }?.let { return it }
        return mn.trim()
    }

    /** @param cats the raw IPTV categories.
     *  @param keys categoryId → (canonicalKey, trimmedName) for IPTV categories (absent = not IPTV or unknown).
     *  @param locale its language drives the localized genre names. */
    fun apply(
        cats: List<Category>,
        keys: Map<String, Pair<String, String>>,
        locale: Locale = Locale.getDefault(),
    ): List<Category> {
        // No IPTV keys means nothing can merge, so the input list is returned unchanged.
        if (keys.isEmpty()) return cats
        // Counts categories per non-blank key first, so a merged entry replaces a key only when at
        // least two categories share it.
        val members = HashMap<String, Int>()
        cats.forEach { c ->
            keys[c.id]?.first?.takeIf { it.isNotBlank() }?.let { members[it] = (members[it] ?: 0) + 1 }
        }
        val out = ArrayList<Category>(cats.size)
        val done = HashSet<String>()
        for (c in cats) {
            val k = keys[c.id]?.takeIf { it.first.isNotBlank() }
            if (k == null) { out.add(c); continue }
            val (mk, mn) = k
            // Falls back to the category's own name when neither a genre label nor a trimmed name
            // exists.
            val name = nameOf(mk, mn, locale).ifBlank { c.name }
            // A key with one member keeps its original id but takes the canonical name.
            if ((members[mk] ?: 0) < 2) { out.add(Category(c.id, name)); continue }
            // Only the first member of a shared key emits the "m:"-prefixed entry, at that
            // member's position; later members are dropped.
            if (done.add(mk)) out.add(Category("m:$mk", name))
        }
        return out
    }
}
