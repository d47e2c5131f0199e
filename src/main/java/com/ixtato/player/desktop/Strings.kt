/*
 * Looks up UI texts by Android resource id on the desktop. Reflection over R.string maps each int
 * id back to its field name, and that name is the key in a properties file loaded from the class
 * path for each language. Both maps are built lazily on the first get.
 */
package com.ixtato.player.desktop

import com.ixtato.player.R
import java.lang.reflect.Modifier
import java.util.Properties

/**
 * Texts for [DesktopContext.getString]. Each language is one class-path file
 * `/strings/<lang>.properties` keyed by the `R.string` names; an id finds its name through the
 * constants of [R.string]. English is the one language shipped and stands in for any other tag.
 */
object Strings {
    /** Languages that have a table. */
    val languages: Set<String> = setOf("en")

    /** Id → name, read once from R.string's int constants. */
    private val names: Map<Int, String> by lazy {
        // Only static int fields count, and names starting with $ are skipped. If two fields share
        // a value, the later one wins in associate.
        R.string::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && !it.name.startsWith("$") }
            .associate { it.getInt(null) to it.name }
    }

    private val tables: Map<String, Properties> by lazy {
        languages.associateWith { lang ->
            Properties().apply {
                // A missing file makes !! throw when tables is first read, which happens inside
                // the first get.
                Strings::class.java.getResourceAsStream("/strings/$lang.properties")!!
                    .reader(Charsets.UTF_8).use(::load)
            }
        }
    }

    /** The text for [id] in [lang], else the English one. */
    fun get(id: Int, lang: String): String {
        val name = names[id] ?: error("unknown string id $id")
        // Lookup order is the requested language, then English, then the bare key name itself, so
        // a key absent from every file shows its name.
        return tables[lang]?.getProperty(name) ?: tables.getValue("en").getProperty(name) ?: name
    }
}
