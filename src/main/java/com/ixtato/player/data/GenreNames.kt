/*
 * Turns a numeric genre id into a display name in the device's language, or in a passed-in
 * language. Each id maps to one row of eight strings, one per language code, and a single lookup
 * picks the row by id and the string by the locale's language. Nothing here changes after loading,
 * so calls can come in any order.
 */
package com.ixtato.player.data

import java.util.Locale

/**
 * Localised genre names, keyed by TMDB genre id. Unknown languages fall back
 * to English, so a known id always yields a name.
 *
 * Columns are ISO-639-1 codes: en, de, es, fr, hr, it, sl, sr, with English
 * as the fallback.
 */
object GenreNames {

    // id → [en, de, es, fr, hr, it, sl, sr]
    private val names: Map<Int, Array<String>> = mapOf(
        28 to arrayOf("Action", "Action", "Acción", "Action", "Akcija", "Azione", "Akcija", "Akcija"),
        12 to arrayOf("Adventure", "Abenteuer", "Aventura", "Aventure", "Avantura", "Avventura", "Avantura", "Avantura"),
        16 to arrayOf("Animation", "Animation", "Animación", "Animation", "Animirani", "Animazione", "Animacija", "Animirani"),
        35 to arrayOf("Comedy", "Komödie", "Comedia", "Comédie", "Komedija", "Commedia", "Komedija", "Komedija"),
        80 to arrayOf("Crime", "Krimi", "Crimen", "Crime", "Kriminalistički", "Crime", "Kriminalni", "Kriminalistički"),
        99 to arrayOf("Documentary", "Dokumentarfilm", "Documental", "Documentaire", "Dokumentarni", "Documentario", "Dokumentarni", "Dokumentarni"),
        18 to arrayOf("Drama", "Drama", "Drama", "Drame", "Drama", "Dramma", "Drama", "Drama"),
        10751 to arrayOf("Family", "Familie", "Familia", "Familial", "Obiteljski", "Famiglia", "Družinski", "Porodični"),
        14 to arrayOf("Fantasy", "Fantasy", "Fantasía", "Fantastique", "Fantastika", "Fantasy", "Fantazija", "Fantastika"),
        36 to arrayOf("History", "Historie", "Historia", "Histoire", "Povijesni", "Storia", "Zgodovinski", "Istorijski"),
        27 to arrayOf("Horror", "Horror", "Terror", "Horreur", "Horor", "Horror", "Grozljivka", "Horor"),
        10402 to arrayOf("Music", "Musik", "Música", "Musique", "Glazbeni", "Musica", "Glasbeni", "Muzički"),
        9648 to arrayOf("Mystery", "Mystery", "Misterio", "Mystère", "Misterij", "Mistero", "Misterija", "Misterija"),
        10749 to arrayOf("Romance", "Liebesfilm", "Romance", "Romance", "Romantični", "Romance", "Romantika", "Romantični"),
        878 to arrayOf("Science Fiction", "Science Fiction", "Ciencia ficción", "Science-Fiction", "Znanstvena fantastika", "Fantascienza", "Znanstvena fantastika", "Naučna fantastika"),
        10770 to arrayOf("TV Movie", "TV-Film", "Película de TV", "Téléfilm", "TV film", "Film TV", "TV film", "TV film"),
        53 to arrayOf("Thriller", "Thriller", "Suspense", "Thriller", "Triler", "Thriller", "Triler", "Triler"),
        10752 to arrayOf("War", "Kriegsfilm", "Bélica", "Guerre", "Ratni", "Guerra", "Vojni", "Ratni"),
        37 to arrayOf("Western", "Western", "Western", "Western", "Vestern", "Western", "Western", "Vestern"),
        10759 to arrayOf("Action & Adventure", "Action & Abenteuer", "Acción y aventura", "Action & Aventure", "Akcija i avantura", "Azione e avventura", "Akcija in pustolovščina", "Akcija i avantura"),
        10762 to arrayOf("Kids", "Kinder", "Infantil", "Enfants", "Dječji", "Bambini", "Otroški", "Dečiji"),
        10763 to arrayOf("News", "Nachrichten", "Noticias", "Actualités", "Informativni", "Notizie", "Novice", "Informativni"),
        10764 to arrayOf("Reality", "Reality", "Reality", "Téléréalité", "Reality", "Reality", "Resničnostni", "Rijaliti"),
        10765 to arrayOf("Sci-Fi & Fantasy", "Sci-Fi & Fantasy", "Ciencia ficción y fantasía", "Science-Fiction & Fantastique", "Znanstvena fantastika", "Fantascienza e fantasy", "Znanstvena fantastika", "Naučna fantastika"),
        10766 to arrayOf("Soap", "Seifenoper", "Telenovela", "Feuilleton", "Sapunica", "Soap opera", "Žajfnica", "Sapunica"),
        10767 to arrayOf("Talk", "Talkshow", "Entrevistas", "Talk-show", "Talk show", "Talk show", "Pogovorna oddaja", "Talk show"),
        10768 to arrayOf("War & Politics", "Krieg & Politik", "Guerra y política", "Guerre & politique", "Ratni i politički", "Guerra e politica", "Vojno-politični", "Ratni i politički")
    )

    // Column index follows `columns` below; derived from the device language,
    // clamped to English.
    private val columns = listOf("en", "de", "es", "fr", "hr", "it", "sl", "sr")

    /** Localised name of genre [id], or null for an id we don't carry. */
    fun of(id: Int, locale: Locale = Locale.getDefault()): String? {
        // An id with no row returns null at once, whatever the locale is, so a null result always
        // means the id is unknown and never that the language is unsupported.
        val row = names[id] ?: return null
        // Only the language part of the locale is used, so region and script are ignored. For
        // example, German as spoken in Austria still gives "de", which is index 1, and 878 becomes
        // "Science Fiction". Lowercasing with Locale.ROOT keeps the comparison independent of the
        // default locale's case rules. An unlisted language such as "pt" makes indexOf return -1,
        // takeIf turns that into null, and the elvis operator picks column 0, which is English.
        val col = columns.indexOf(locale.language.lowercase(Locale.ROOT)).takeIf { it >= 0 } ?: 0
        // col is always between 0 and 7, so the lookup depends on every row having exactly as many
        // entries as columns, in the same order. Adding a language means adding it to columns and
        // appending a string to every row at the matching position.
        return row[col]
    }
}
