/*
 * Tests SettingsSearch on three settings items. rank takes the query, the items, and selectors for
 * each item's label, section and keywords, where the keywords come from SettingsSearch.KEYWORDS by
 * resource id, and it returns the matches in ranked order. score gives the value behind that
 * order, with a label match worth more than a keyword match, and a keyword match worth more than a
 * section match.
 */
package com.ixtato.player.data

import com.ixtato.player.R
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsSearchTest {
    private data class Item(val id: Int, val label: String, val section: String)

    private val items = listOf(
        Item(R.id.btnPlayerAspect, "Aspect ratio", "Player"),
        Item(R.id.btnPlayerBuffer, "Buffer size", "Player"),
        Item(R.id.btnSysBackup, "Back up settings", "System"),
    )

    /**
     * Returns the ranked item ids, and uses an empty keyword text for items that KEYWORDS does not
     * list.
     */
    private fun find(q: String) =
        SettingsSearch.rank(q, items, { it.label }, { it.section }, { SettingsSearch.KEYWORDS[it.id].orEmpty() }).map { it.id }

    @Test
    fun keywordFindsTheSettingByItsSynonyms() {
        // "stuttering" is in no label or section, so the match can only come from the buffer
        // item's keywords.
        assertEquals(listOf(R.id.btnPlayerBuffer), find("stuttering"))
        // Both words must match, and "buff" matches as a word prefix.
        assertEquals(listOf(R.id.btnPlayerBuffer), find("player buff"))
        // When both items match only by section, they keep their list order.
        assertEquals(listOf(R.id.btnPlayerAspect, R.id.btnPlayerBuffer), find("player"))
        // The match ignores case.
        assertEquals(listOf(R.id.btnSysBackup), find("EXPORT"))
        // One word that matches nothing drops the item, even when the other word matches.
        assertEquals(emptyList<Int>(), find("buffer nothing"))
        // A blank query returns nothing.
        assertEquals(emptyList<Int>(), find("  "))
    }

    @Test
    fun scoreRanksLabelOverKeywordOverSectionAndFoldsAccents() {
        // A query matching the first label word scores 7, a later label word 6, a keyword 4 and a
        // section 3.
        assertEquals(7, SettingsSearch.score("buffer", "Buffer size", "Player"))
        assertEquals(6, SettingsSearch.score("size", "Buffer size", "Player"))
        assertEquals(4, SettingsSearch.score("lag", "Buffer size", "Player", "buffering lag"))
        assertEquals(3, SettingsSearch.score("player", "Buffer size", "Player"))
        // Accents are folded on both sides, so "grösse" scores as a full label match of "Größe".
        assertEquals(7, SettingsSearch.score("grösse", "Größe", ""))
    }
}
