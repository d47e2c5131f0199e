package com.ixtato.player

object BuildConfig {
    const val APPLICATION_ID: String = "com.ixtato.player.desktop"
    const val DEBUG: Boolean = false
    /**
     * Falls back to 1 when the resource is absent or its trimmed text is not an integer.
     */
    val VERSION_CODE: Int = versionCode()
    // jpackage version first, then the bundled version resource.
    val VERSION_NAME: String =
        System.getProperty("jpackage.app-version")
            ?: BuildConfig::class.java.getResourceAsStream("/version-name.txt")
                ?.bufferedReader()?.readText()?.trim()
            ?: "1.0.0"
    const val BUILD_TYPE: String = "release"
    const val FORM_FACTOR: String = "desktop"
    const val APK_UPDATE_URL: String = ""

    const val TMDB_API_KEY: String = ""

    // OpenSubtitles key: read from a bundled resource; empty if the resource is absent.
    val OPENSUBTITLES_API_KEY: String =
        BuildConfig::class.java.getResourceAsStream("/opensubtitles-key.txt")
            ?.bufferedReader()?.readText()?.trim() ?: ""

    const val LICENCE_PUBKEY: String = ""

    // Panel host, overridable through IXTATO_PANEL when that is an https URL.
    val DEFAULT_PANEL_HOST: String = run {
        val p = System.getenv("IXTATO_PANEL")
        if (p != null && p.startsWith("https://")) p else "https://panel.example"
    }

    // White-label branding.
    const val BRAND_NAME: String = "M3UTool"
    const val BRAND_ACCENT: String = ""
    const val WHITE_LABEL: Boolean = false

    // AppName -> Windows name. A blank or default brand name maps to "M3UTool Player".
    fun windowsName(appName: String): String =
        if (appName.isBlank() || appName.trim().equals("M3UTool", ignoreCase = true)) "M3UTool Player" else appName

    private fun versionCode(): Int =
        BuildConfig::class.java.getResourceAsStream("/version-code.txt")
            ?.bufferedReader()?.readText()?.trim()?.toIntOrNull() ?: 1
}
