/*
 * Keeps branding in one Preferences DataStore with a global key set, read reactively through
 * config, and per-id key sets written by saveFor and read once by loadFor. Null fields are stored
 * as empty strings, and blank values read back as the BrandConfig defaults. applyFor copies one
 * id's config, or the defaults, into the global keys.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 持久化品牌配置。 */
class BrandStore(private val context: Context) {

    private val kAccent = stringPreferencesKey("accent_color")
    private val kName = stringPreferencesKey("app_name")
    private val kLogo = stringPreferencesKey("logo_url")

    /**
     * Missing or blank accent and name fall back to the defaults, and a blank logo becomes null.
     */
    val config: Flow<BrandConfig> = context.brandStore.data.map { p ->
        val d = BrandConfig()
        BrandConfig(
            accentColor = p[kAccent]?.takeIf { it.isNotBlank() } ?: d.accentColor,
            appName = p[kName]?.takeIf { it.isNotBlank() } ?: d.appName,
            logoUrl = p[kLogo]?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Takes only the first emission, which is the stored value at call time.
     */
    suspend fun snapshot(): BrandConfig = config.first()

    suspend fun save(cfg: BrandConfig) = context.brandStore.edit { p ->
        p[kAccent] = cfg.accentColor ?: ""
        p[kName] = cfg.appName
        p[kLogo] = cfg.logoUrl ?: ""
    }

    private fun accentKeyFor(id: String) = stringPreferencesKey("p_accent_$id")
    private fun nameKeyFor(id: String) = stringPreferencesKey("p_name_$id")
    private fun logoKeyFor(id: String) = stringPreferencesKey("p_logo_$id")

    suspend fun saveFor(id: String, cfg: BrandConfig) = context.brandStore.edit { p ->
        p[accentKeyFor(id)] = cfg.accentColor ?: ""
        p[nameKeyFor(id)] = cfg.appName
        p[logoKeyFor(id)] = cfg.logoUrl ?: ""
    }

    /** 若该 id 没有单独的品牌配置则返回 null。 */
    suspend fun loadFor(id: String): BrandConfig? {
        val p = context.brandStore.data.first()
        // The name key marks that an id has its own config, because saveFor always writes it and
        // dropFor removes it.
        if (!p.contains(nameKeyFor(id))) return null
        val d = BrandConfig()
        return BrandConfig(
            accentColor = p[accentKeyFor(id)]?.takeIf { it.isNotBlank() } ?: d.accentColor,
            appName = p[nameKeyFor(id)]?.takeIf { it.isNotBlank() } ?: d.appName,
            logoUrl = p[logoKeyFor(id)]?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun dropFor(id: String) = context.brandStore.edit { p ->
        p.remove(accentKeyFor(id)); p.remove(nameKeyFor(id)); p.remove(logoKeyFor(id))
    }

    /** 应用指定 id 的品牌配置，没有则恢复为默认值。 */
    suspend fun applyFor(id: String?): Preferences {
        // Returns the Preferences from edit; for example, applyFor(null) writes "", "M3UTool", "".
        return save(id?.let { loadFor(it) } ?: BrandConfig())
    }
}

/**
 * One DataStore per file name per process, so this delegate must stay the only one opening
 * "ixtato_brand".
 */
private val Context.brandStore: DataStore<Preferences> by preferencesDataStore("ixtato_brand")
