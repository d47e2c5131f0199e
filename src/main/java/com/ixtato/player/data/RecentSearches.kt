package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Последние поисковые запросы: автодополнение и быстрый повтор прошлого поиска,
 * переживающий перезапуск. Хранятся одной строкой в отдельном DataStore.
 */
class RecentSearches(private val context: Context) {

    private val key = stringPreferencesKey("recent")

    /** Список сохранённых запросов, новейший первым. */
    val list: Flow<List<String>> = context.searchStore.data.map { decode(it[key]) }

    /** Кладёт [query] наверх (без дублей без учёта регистра), обрезает до [MAX]. */
    suspend fun add(query: String) {
        context.searchStore.edit { p ->
            p[key] = encode(push(decode(p[key]), query))
        }
    }

    /** Стирает историю. */
    suspend fun clear() {
        context.searchStore.edit { it.remove(key) }
    }

    companion object {
        /** Максимум сохранённых запросов. */
        const val MAX = 10

        private const val SEP = "\u001f" // разделитель-unit-separator; в запросах не живёт

        /** Чистая вставка: вставляет [query] наверх, дедуплицирует, обрезает. */
        fun push(current: List<String>, query: String): List<String> {
            // Runs of whitespace collapse to one space, so queries differing only in spacing
            // dedupe as one.
            val q = query.trim().replace(Regex("\\s+"), " ")
            if (q.length < 2) return current // слишком короткое/мусорное не сохраняем
            val rest = current.filterNot { it.equals(q, ignoreCase = true) }
            // The new spelling replaces an entry that differs only in case, and moves to the top.
            return (listOf(q) + rest).take(MAX)
        }

        internal fun encode(list: List<String>): String = list.joinToString(SEP)
        /**
         * Splitting an empty or missing string yields one empty item, which the blank filter
         * drops, so no history decodes to an empty list.
         */
        internal fun decode(s: String?): List<String> =
            (s ?: "").split(SEP).filter { it.isNotBlank() }
    }
}
