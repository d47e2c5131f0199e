package com.ixtato.player.data

import java.util.Locale

/**
 * Localized language display names, keyed by ISO 639-1 code and by locale.
 *
 * Keying by ISO code and rendering in the requested locale turns every known spelling
 * of a language into one label in that locale's language.
 *
 * Usage:
 *  - raw name -> code: codeOf(raw)
 *  - code + locale -> label: of("SR", Locale.GERMAN) -> "Serbisch"
 *  - code -> every known spelling: namesOf("SR")
 */
object LanguageNames {

    // Columns: en, de, es, fr, hr, it, sl(sloven), sr(srpsko).
    // "Ex-Yu" is the same string in every column.
    private val names: Map<String, Array<String>> = mapOf(
        "EN" to arrayOf("English", "Englisch", "Inglés", "Anglais", "Engleski", "Inglese", "Angleščina", "Engleski"),
        "DE" to arrayOf("German", "Deutsch", "Alemán", "Allemand", "Njemački", "Tedesco", "Nemščina", "Nemački"),
        "FR" to arrayOf("French", "Französisch", "Francés", "Français", "Francuski", "Francese", "Francoščina", "Francuski"),
        "ES" to arrayOf("Spanish", "Spanisch", "Español", "Espagnol", "Španjolski", "Spagnolo", "Španščina", "Španski"),
        "IT" to arrayOf("Italian", "Italienisch", "Italiano", "Italien", "Talijanski", "Italiano", "Italijanščina", "Italijanski"),
        "NL" to arrayOf("Dutch", "Niederländisch", "Neerlandés", "Néerlandais", "Nizozemski", "Olandese", "Nizozemščina", "Holandski"),
        "PT" to arrayOf("Portuguese", "Portugiesisch", "Portugués", "Portugais", "Portugalski", "Portoghese", "Portugalščina", "Portugalski"),
        "PL" to arrayOf("Polish", "Polnisch", "Polaco", "Polonais", "Poljski", "Polacco", "Poljščina", "Poljski"),
        "RU" to arrayOf("Russian", "Russisch", "Ruso", "Russe", "Ruski", "Russo", "Ruščina", "Ruski"),
        "TR" to arrayOf("Turkish", "Türkisch", "Turco", "Turc", "Turski", "Turco", "Turščina", "Turski"),
        "SR" to arrayOf("Serbian", "Serbisch", "Serbio", "Serbe", "Srpski", "Serbo", "Srbščina", "Srpski"),
        "HR" to arrayOf("Croatian", "Kroatisch", "Croata", "Croate", "Hrvatski", "Croato", "Hrvaščina", "Hrvatski"),
        "BS" to arrayOf("Bosnian", "Bosnisch", "Bosnio", "Bosniaque", "Bosanski", "Bosniaco", "Bosanščina", "Bosanski"),
        "SL" to arrayOf("Slovenian", "Slowenisch", "Esloveno", "Slovène", "Slovenski", "Sloveno", "Slovenščina", "Slovenački"),
        "MK" to arrayOf("Macedonian", "Mazedonisch", "Macedonio", "Macédonien", "Makedonski", "Macedone", "Makedonščina", "Makedonski"),
        "SQ" to arrayOf("Albanian", "Albanisch", "Albanés", "Albanais", "Albanski", "Albanese", "Albanščina", "Albanski"),
        "EL" to arrayOf("Greek", "Griechisch", "Griego", "Grec", "Grčki", "Greco", "Grščina", "Grčki"),
        "BG" to arrayOf("Bulgarian", "Bulgarisch", "Búlgaro", "Bulgare", "Bugarski", "Bulgaro", "Bolgarščina", "Bugarski"),
        "RO" to arrayOf("Romanian", "Rumänisch", "Rumano", "Roumain", "Rumunjski", "Rumeno", "Romunščina", "Rumunski"),
        "CS" to arrayOf("Czech", "Tschechisch", "Checo", "Tchèque", "Češki", "Ceco", "Češčina", "Češki"),
        "SK" to arrayOf("Slovak", "Slowakisch", "Eslovaco", "Slovaque", "Slovački", "Slovacco", "Slovaščina", "Slovački"),
        "HU" to arrayOf("Hungarian", "Ungarisch", "Húngaro", "Hongrois", "Mađarski", "Ungherese", "Madžarščina", "Mađarski"),
        "SV" to arrayOf("Swedish", "Schwedisch", "Sueco", "Suédois", "Švedski", "Svedese", "Švedščina", "Švedski"),
        "NO" to arrayOf("Norwegian", "Norwegisch", "Noruego", "Norvégien", "Norveški", "Norvegese", "Norveščina", "Norveški"),
        "DA" to arrayOf("Danish", "Dänisch", "Danés", "Danois", "Danski", "Danese", "Danščina", "Danski"),
        "FI" to arrayOf("Finnish", "Finnisch", "Finés", "Finnois", "Finski", "Finlandese", "Finščina", "Finski"),
        "UK" to arrayOf("Ukrainian", "Ukrainisch", "Ucraniano", "Ukrainien", "Ukrajinski", "Ucraino", "Ukrajinščina", "Ukrajinski"),
        "AR" to arrayOf("Arabic", "Arabisch", "Árabe", "Arabe", "Arapski", "Arabo", "Arabščina", "Arapski"),
        "HI" to arrayOf("Hindi", "Hindi", "Hindi", "Hindi", "Hindski", "Hindi", "Hindijščina", "Hindi"),
        "ZH" to arrayOf("Chinese", "Chinesisch", "Chino", "Chinois", "Kineski", "Cinese", "Kitajščina", "Kineski"),
        "JA" to arrayOf("Japanese", "Japanisch", "Japonés", "Japonais", "Japanski", "Giapponese", "Japonščina", "Japanski"),
        "KO" to arrayOf("Korean", "Koreanisch", "Coreano", "Coréen", "Korejski", "Coreano", "Korejščina", "Korejski"),
        "HE" to arrayOf("Hebrew", "Hebräisch", "Hebreo", "Hébreu", "Hebrejski", "Ebraico", "Hebrejščina", "Hebrejski"),
        "FA" to arrayOf("Persian", "Persisch", "Persa", "Persan", "Perzijski", "Persiano", "Perzijščina", "Persijski"),
        "EXYU" to arrayOf("Ex-Yu", "Ex-Yu", "Ex-Yu", "Ex-Yu", "Ex-Yu", "Ex-Yu", "Ex-Yu", "Ex-Yu"),
    )

    /** Every language code we can label. */
    fun getCodes(): Set<String> = names.keys

    /** The name of [code] in [locale]'s language, or null for an unknown code. */
    fun of(code: String, locale: Locale): String? {
        // Lookup is case- and whitespace-tolerant: " sr " and "Sr" both find the "SR" row. An
        // unknown code gives null, not a fallback label.
        val row = names[code.trim().uppercase()] ?: return null
        // Falls back to column 0, English, for any locale not in columns. Only the language part
        // is read, so a country or region code is ignored: "sr-Latn-RS" maps to the "sr" column,
        // and Locale.JAPANESE gets "Japanese". The order of columns must match the order of every
        // row in names, or labels come out in the wrong language.
        val i = columns.indexOf(locale.getLanguage().lowercase())
        return row[if (i >= 0) i else 0]
    }

    /**
     * Every known spelling of [code]'s language (all locales + local forms),
     * longest-first.
     */
    fun namesOf(code: String): List<String> {
        val row = names[code.trim().uppercase()] ?: return emptyList()
        // Duplicates collapse because several columns often share a spelling. "SR" gives 8 entries
        // but only 7 distinct names, since "Srpski" is both the hr and sr form, and "EXYU"
        // collapses to the single "Ex-Yu". Sorting longest-first lets a caller that scans text try
        // "Srbščina" before a shorter name that may be a prefix of it. Ties keep their column
        // order, because the sort is stable.
        return row.toList().distinct().sortedByDescending { it.length }
    }

    /**
     * Resolve a language name in any locale ("Deutsch" / "Serbisch" / "Serbio") to its code,
     * ignoring case. The EXYU group is never matched. Returns null when nothing matches.
     */
    fun codeOf(name: String): String? {
        val n = name.trim()
        // A blank or whitespace-only name returns null before any row is scanned. Otherwise a
        // blank string would be compared against every spelling for nothing.
        if (n.isEmpty()) return null
        // When one spelling belongs to several rows, the first row in the map's declaration order
        // wins. mapOf keeps insertion order. "Italiano" appears twice, but in one row, so it still
        // resolves to "IT". Skipping "EXYU" means the shared "Ex-Yu" label never comes back as a
        // code. The result is always a key of names, in upper case.
        return names.entries.firstOrNull { (code, row) ->
            code != "EXYU" && row.any { it.equals(n, ignoreCase = true) }
        }?.key
    }

    // ISO-639-1 code for each column index.
    private val columns = listOf("en", "de", "es", "fr", "hr", "it", "sl", "sr")
}
