package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.ixtato.player.core.net.Category

/**
 * One shared store per process; DataStore forbids two instances on the same file name.
 */
internal val Context.groupStore by preferencesDataStore("ixtato_groups")

/** Gizlenen kategorileri cikarir, yeniden adlandirmalari uygular ve
 * kategorileri kullanicinin belirledigi siraya gore dizer. */
fun List<Category>.applyOverride(o: GroupOverride): List<Category> {
    val all = map { it.id }
    // Rank comes from the override's shown order over these ids; categories missing from that
    // order sort last via Int.MAX_VALUE, keeping their input order since sortedBy is stable.
    val rank = o.shownOrder(all).withIndex().associate { it.value to it.index }
    return asSequence()
        .filterNot { it.id in o.hidden }
        .map { o.renames[it.id]?.let { ad -> it.copy(name = ad) } ?: it }
        .sortedBy { rank[it.id] ?: Int.MAX_VALUE }
        .toList()
}
