package com.ixtato.player.data

import com.ixtato.player.core.net.VodInfoMeta
import java.util.Locale

/**
 * Info-language support: the language list, the picker helpers and the per-field merge of
 * localized item info. Every rule is a pure function here.
 */
object InfoLanguages {

    /**
     * BCP-47 code → native display name.
     *
     * One code per language. "auto" is not a code; the picker prepends it as an explicit
     * choice. Codes not in this list are still accepted on input via [nameOf]'s
     * unknown-code fallback.
     */
    val all: List<Pair<String, String>> = listOf(
        "af-ZA" to "Afrikaans",            "id-ID" to "Bahasa Indonesia",
        "ms-MY" to "Bahasa Melayu",        "bs-BA" to "Bosanski",
        "ca-ES" to "Català",               "cs-CZ" to "Čeština",
        "cy-GB" to "Cymraeg",              "da-DK" to "Dansk",
        "de-DE" to "Deutsch",              "et-EE" to "Eesti",
        "en-US" to "English",              "en-GB" to "English (UK)",
        "es-ES" to "Español (España)",     "es-MX" to "Español (Latinoamérica)",
        "eu-ES" to "Euskara",              "fr-FR" to "Français",
        "fr-CA" to "Français (Canada)",    "ga-IE" to "Gaeilge",
        "gl-ES" to "Galego",               "hr-HR" to "Hrvatski",
        "is-IS" to "Íslenska",             "it-IT" to "Italiano",
        "sw-KE" to "Kiswahili",            "lv-LV" to "Latviešu",
        "lt-LT" to "Lietuvių",             "hu-HU" to "Magyar",
        "nl-NL" to "Nederlands",           "no-NO" to "Norsk",
        "pl-PL" to "Polski",               "pt-BR" to "Português (Brasil)",
        "pt-PT" to "Português (Portugal)", "ro-RO" to "Română",
        "sq-AL" to "Shqip",                "sk-SK" to "Slovenčina",
        "sl-SI" to "Slovenščina",          "sr-RS" to "Srpski",
        "fi-FI" to "Suomi",                "sv-SE" to "Svenska",
        "tl-PH" to "Tagalog",              "vi-VN" to "Tiếng Việt",
        "tr-TR" to "Türkçe",               "el-GR" to "Ελληνικά",
        "be-BY" to "Беларуская",           "bg-BG" to "Български",
        "kk-KZ" to "Қазақ тілі",           "mk-MK" to "Македонски",
        "ru-RU" to "Русский",              "uk-UA" to "Українська",
        "hy-AM" to "Հայերեն",              "ka-GE" to "ქართული",
        "he-IL" to "עברית",                "ar-SA" to "العربية",
        "ur-PK" to "اردو",                 "fa-IR" to "فارسی",
        "hi-IN" to "हिन्दी",               "mr-IN" to "मराठी",
        "bn-BD" to "বাংলা",                "pa-IN" to "ਪੰਜਾਬੀ",
        "ta-IN" to "தமிழ்",                "te-IN" to "తెలుగు",
        "kn-IN" to "ಕನ್ನಡ",                 "ml-IN" to "മലയാളം",
        "si-LK" to "සිංහල",                "th-TH" to "ไทย",
        "ko-KR" to "한국어",                "ja-JP" to "日本語",
        "zh-CN" to "中文（简体）",          "zh-TW" to "中文（繁體）",
        "zh-HK" to "中文（香港）",
    )

    /**
     * If a code appeared twice in all, toMap would keep the last name for it.
     */
    private val names: Map<String, String> = all.toMap()

    /** Current info language. "" = not set ⇒ [lookupLanguage] falls back to the app language.
     *  A @Volatile var so it can be read from any thread. */
    @Volatile var current: String = ""

    /** Diacritic folding for accent-insensitive picker matching ("francais" ↔ "Français"). */
    private val ACCENTS: Map<Char, Char> = buildMap {
        // Only lowercase letters are keys here. fold lowercases its input before the lookup.
        for (c in "àáâãäåāă") put(c, 'a')
        for (c in "çćč") put(c, 'c')
        for (c in "ďđ") put(c, 'd')
        for (c in "èéêëēěę") put(c, 'e')
        for (c in "ìíîïī") put(c, 'i')
        for (c in "ñńň") put(c, 'n')
        for (c in "òóôõöøō") put(c, 'o')
        for (c in "řŕ") put(c, 'r')
        for (c in "śšș") put(c, 's')
        for (c in "ťț") put(c, 't')
        for (c in "ùúûüūů") put(c, 'u')
        for (c in "ýÿ") put(c, 'y')
        for (c in "źżž") put(c, 'z')
        // These letters have no matching group above. The dotless ı maps to i, so "Işık" folds to
        // "isik".
        put('ł', 'l'); put('ğ', 'g'); put('ı', 'i'); put('ş', 's')
    }

    /**
     * An unknown or hand-typed code is returned trimmed as its own name, never null. For example,
     * "xx-YY" gives "xx-YY".
     */
    fun nameOf(code: String): String = names[code.trim()] ?: code.trim()

    /**
     * Full radio-picker choice list: auto ("", human [autoLabel]) first, every language
     * (name → code), and — when [current] is an unknown code — that code in its own
     * right, so a hand-typed value stays selectable instead of vanishing. Pure.
     */
    fun choices(autoLabel: String, current: String = ""): List<Pair<String, String>> {
        // Trimming matches nameOf, so " xx-YY " and "xx-YY" are the same value.
        val cur = current.trim()
        // An unknown code is appended after the known languages with the code as its own label. A
        // blank or already-known code adds no row, so there are no duplicates.
        val extra = if (cur.isNotEmpty() && cur !in names) listOf(cur to cur) else emptyList()
        // The auto row has code "", so it is the only row filter always keeps. Pairs are flipped
        // to label → code for the picker.
        return listOf(autoLabel to "") + all.map { (code, name) -> name to code } + extra
    }

    /**
     * Search-field filter over [choices]: accent- AND case-blind substring match against
     * the native label, or a case-blind prefix match against the BCP-47 code (so "fr" or
     * "zh" still narrow). The auto row ("" code) always survives. Blank query → unchanged.
     * Pure.
     */
    fun filter(choices: List<Pair<String, String>>, query: String): List<Pair<String, String>> {
        // The query is folded like the labels, so "FRANÇ" and "franc" both match "Français". The
        // folded query is also compared against the lowercased code, so a query with accents will
        // never prefix-match a code.
        val q = fold(query.trim())
        // A query of only whitespace trims to empty and returns the list unchanged.
        if (q.isEmpty()) return choices
        return choices.filter { (label, code) ->
            code.isEmpty() ||
                fold(label).contains(q) ||
                code.lowercase().startsWith(q)
        }
    }

    /**
     * Next index in [labels] whose folded name starts with [letter], walking round-robin
     * after [from] (-1 starts from the top), so re-pressing a letter cycles through the
     * matches. -1 when none matches. Pure.
     */
    fun indexForLetter(labels: List<String>, letter: Char, from: Int = -1): Int {
        // The letter is folded the same way as the labels, so pressing "e" matches a label
        // starting with "É".
        val l = fold(letter.toString())
        // An empty list is rejected here because mod by zero would throw below.
        if (l.isEmpty() || labels.isEmpty()) return -1
        // Every label is tried exactly once, so the loop always ends. If the only match is the
        // current row, that row is returned again.
        for (step in 1..labels.size) {
            // mod rather than % keeps the index non-negative, which lets from = -1 work. With 5
            // labels and from = 3, the scan order is 4, 0, 1, 2, 3, and the current row is checked
            // last.
            val i = (from + step).mod(labels.size)
            if (fold(labels[i]).startsWith(l)) return i
        }
        return -1
    }

    /**
     * The language to send when fetching item info: the info language ([infoLang]) when
     * set, else the device's app language ([appLanguage]). Pure.
     */
    fun lookupLanguage(infoLang: String = current, appLanguage: String = Locale.getDefault().language): String =
        infoLang.trim().ifEmpty { appLanguage }

    /**
     * Is [lookupLang] a translated (non-English) info language? A blank or `en…` lookup
     * counts as not localized. Pure.
     */
    fun localized(lookupLang: String): Boolean =
        lookupLang.isNotBlank() && !lookupLang.lowercase().startsWith("en")

    /**
     * The display title for the resolved detail [name]: the name when the panel translated
     * the title ("name" ∈ [fields]) and it is not blank, else null so the UI can fall back
     * to the catalog title. Pure.
     */
    fun title(name: String?, fields: List<String>): String? =
        if ("name" in fields && !name.isNullOrBlank()) name else null

    /**
     * The logo to show: when the panel translated the name or the logo, the panel's logo
     * (null if blank); otherwise [fallback]. Pure.
     */
    fun logo(panelLogo: String?, fields: List<String>, fallback: String?): String? {
        // The logo usually shows the title as artwork. Once the name is translated, the reference
        // logo could contradict it, so the panel decides, even if that means no logo at all.
        val panelOwnsArtwork = "logo" in fields || "name" in fields
        return if (panelOwnsArtwork) panelLogo?.takeIf { it.isNotBlank() } else fallback
    }

    /** One-field overlap rule: the panel's value when that field is marked localized AND
     *  non-blank, else the reference's. */
    private fun keepPick(f: List<String>, field: String, mine: String?, theirs: String?): String? =
        if (field in f && !mine.isNullOrBlank()) mine else theirs

    /**
     * Per-field info-overlap logic: apply a localized field from [panel] ONLY when the panel
     * actually translated it (field ∈ infoFields); otherwise keep [merged]'s value. Name,
     * plot, genre and poster follow their fields entries; the logo follows [logo]. [merged]'s
     * `infoLang` and `infoFields` are replaced with the panel's. With no panel or no localized
     * fields, [merged] is returned unchanged. Pure — no I/O.
     */
    fun keep(panel: com.ixtato.player.core.net.VodInfoMeta?, merged: com.ixtato.player.core.net.VodInfoMeta): com.ixtato.player.core.net.VodInfoMeta {
        // Without a panel, merged is returned as is, including its own infoLang and infoFields.
        if (panel == null) return merged
        // A null infoFields counts as "nothing localized".
        val f = panel.infoFields ?: emptyList()
        // An empty fields list is treated like a missing panel, so infoLang and infoFields are not
        // replaced in that case either.
        if (f.isEmpty()) return merged
        return merged.copy(
            name = keepPick(f, "name", panel.name, merged.name),
            plot = keepPick(f, "plot", panel.plot, merged.plot),
            genre = keepPick(f, "genre", panel.genre, merged.genre),
            image = keepPick(f, "poster", panel.image, merged.image),
            logo = logo(panel.logo, f, merged.logo),
            infoLang = panel.infoLang,
            infoFields = f,
            // The panel's tagline when it has one, else the reference's.
            tagline = panel.tagline ?: merged.tagline,
        )
    }

    /**
     * The output keeps the length of the lowercased input, since every character maps to exactly
     * one character.
     */
    private fun fold(s: String): String {
        val sb = StringBuilder(s.length)
        // Lowercasing happens before the table lookup, so uppercase accented letters fold as well:
        // "É" becomes "é" and then "e". Characters with no table entry pass through unchanged.
        for (c in s.lowercase()) sb.append(ACCENTS[c] ?: c)
        return sb.toString()
    }
}
