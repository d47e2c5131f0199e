package com.ixtato.player.playback

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Decyzje o ponownym odpaleniu zablokowanego strumienia z parametrem alt=n.
 */
object BlockChain {

    sealed class Step {
        /** Odpal ponownie to samo wejście z dopisanym alt=n. */
        data class TryAlt(val n: Int, val how: String) : Step()
        /** Wszystkie próby zawiodły — odpuszczamy. [how] = znacznik łańcucha. */
        data class Exhausted(val how: String) : Step()
        /** Brak akcji — gramy normalnie. */
        data object Normal : Step()
        /** Odpal WEJŚCIOWY url (alt=0). */
        data object TryMain : Step()
    }

    /** Opis porażki strumienia: kod HTTP, treść odmowy i ukryty DNS. */
    data class Failure(
        val code: Int?,
        val refusal: String?,
        val dnsHidden: Boolean,
    )

    fun decide(
        f: Failure,
        altNow: Int,
        chainHow: String?,
        maxAlt: Int = MAX_ALT,
    ): Step {
        // 403 z treścią odmowy → decyduje treść strony.
        if (f.code == 403 && f.refusal != null) {
            // Any refusal text other than NO_ALT plays normally, even when a chain tag is set.
            return if (f.refusal == "no_alt") {
                // Atrapa twarda — nie ratujemy.
                if (chainHow != null) Step.Exhausted(chainHow)
                else if (altNow > 0) Step.TryMain
                else Step.Normal
            } else Step.Normal
        }
        // Pozostałe porażki: 403 bez treści → strona, ukryty DNS → dns,
        // bez znacznika → powrót do wejściowego url lub normalne granie.
        val how = chainHow ?: when {
            f.code == 403 -> HOW_PAGE
            f.dnsHidden   -> HOW_DNS
            else          -> null
        } ?: return if (altNow > 0) Step.TryMain else Step.Normal
        /**
         * With maxAlt=3, altNow=2 gives TryAlt(3) and altNow=3 gives Exhausted, so at most maxAlt
         * retries run.
         */
        val next = altNow + 1
        return if (next <= maxAlt) Step.TryAlt(next, how) else Step.Exhausted(how)
    }

    const val MAX_ALT = 3
    /** Odmowa twarda — bez prób alt. */
    const val NO_ALT = "no_alt"
    const val HOW_PAGE = "page"
    const val HOW_DNS = "dns"
    const val HOW_ALT = "alt"

    // Zapamiętany alt per linia (host + użytkownik).
    object Memory {
        private val byLine = ConcurrentHashMap<String, Int>()

        /** Zapamiętany alt linii, 0 gdy brak. */
        fun preferred(url: String): Int = byLine[lineKey(url)] ?: 0

        /** Zapamiętuje alt linii; alt <= 0 usuwa wpis. */
        fun remember(url: String, alt: Int) {
            // Passing 0 removes the entry instead of storing 0, because preferred() already
            // returns 0 for a missing line.
            if (alt > 0) byLine[lineKey(url)] = alt
            else byLine.remove(lineKey(url))
        }

        /** Usuwa wpis linii. */
        fun forget(url: String) { byLine.remove(lineKey(url)) }

        @Suppress("unused")
        fun clear() { byLine.clear() }
    }

    /**
     * Dopisuje/nadpisuje parametr `alt` w URL-u strumienia.
     * [n] == 0 → brak parametru (czysty URL wejściowy).
     */
    fun withAlt(url: String, n: Int): String {
        // The fragment is split off first so a '?' after '#' is never read as the query, and it is
        // appended back unchanged.
        val hash = url.indexOf('#')
        val head = if (hash >= 0) url.substring(0, hash) else url
        val frag = if (hash >= 0) url.substring(hash) else ""
        val q = head.indexOf('?')
        val base = if (q >= 0) head.substring(0, q) else head
        val params = (if (q >= 0) head.substring(q + 1).split('&')
                      else emptyList())
            .filter { it.isNotEmpty() && !it.startsWith("alt=") }
        val all = if (n > 0) params + "alt=$n" else params
        return base + (if (all.isEmpty()) "" else "?" + all.joinToString("&")) + frag
    }

    /** Wyciąga aktualny alt z URL-a (0 gdy brak). */
    fun altOf(url: String): Int {
        val q = url.indexOf('?'); if (q < 0) return 0
        // Only the first alt= counts; a non-numeric value gives 0 and a negative one is clamped to
        // 0.
        return url.substring(q + 1).substringBefore('#').split('&')
            .firstOrNull { it.startsWith("alt=") }
            ?.substringAfter("alt=")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    }

    /**
     * Klucz linii: schemat z hostem (małymi literami) i użytkownik;
     * bez dopasowania — url bez zapytania.
     */
    fun lineKey(url: String): String {
        // Without a match the key is the URL without its query, so different alt values still
        // share one entry.
        val m = LINE.find(url) ?: return url.substringBefore('?')
        return "${m.groupValues[1].lowercase(Locale.ROOT)}/${m.groupValues[2]}"
    }

    private val LINE = Regex(
        "^([a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]+)/(?:live|movie|series|timeshift)/([^/?#]+)/",
    )

    object Reports {
        // Przepuszcza raport dla strumienia najwyżej raz na EVERY_MS.
        const val EVERY_MS = 10 * 60_000L
        private val lastAt = ConcurrentHashMap<Long, Long>()

        fun due(streamId: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
            val last = lastAt[streamId]
            // The first call for an id passes; later calls pass only once EVERY_MS (600000 ms) has
            // elapsed since the last pass.
            if (last != null && nowMs - last < EVERY_MS) return false
            lastAt[streamId] = nowMs
            return true
        }

        fun clear() { lastAt.clear() }
    }
}
