package com.ixtato.player.subtitles

import java.io.File

/**
 * Searches OpenSubtitles in the app's language order (English second), then
 * fetches a hit's download link and saves the file under the `subtitles`
 * directory of the given cache dir.
 */
class SubtitlesController(cacheDir: File) {

    /**
     * The directory is created once, when the controller is built; later downloads assume it still
     * exists.
     */
    private val dir: File = File(cacheDir, "subtitles").apply { mkdirs() }

    /**
     * Searches OpenSubtitles for [req] in the user's app language, with
     * English as the fallback language.
     */
    suspend fun search(
        req: SubtitleSearchRequest,
        appLanguage: String,
    ): OsOutcome<List<SubtitleHit>> =
        OpenSubtitlesApi.search(
            tmdbId = req.tmdbId,
            parentTmdbId = req.parentTmdbId,
            season = req.season,
            episode = req.episode,
            query = req.query,
            year = req.year,
            languages = languageOrder(appLanguage),
        )

    /**
     * The app language first, then English (when they differ), as a
     * comma-separated list.
     */
    private fun languageOrder(appLanguage: String): String {
        // Only the first two characters count, so a tag like "pt-BR" becomes "pt"; a blank
        // language falls back to English.
        val primary = appLanguage.take(2).lowercase().ifBlank { "en" }
        // English is listed once, so "en" never appears twice; for example "de" gives "de,en".
        return if (primary == "en") "en" else "$primary,en"
    }

    /**
     * Fetches a hit's download link and saves the file under the cache dir.
     * Returns the local file on success.
     */
    suspend fun download(hit: SubtitleHit, token: String?): OsOutcome<File> {
        // LimitReached and Error results are passed through unchanged, so callers see the API's
        // own outcome.
        return when (val req = OpenSubtitlesApi.requestDownload(hit.fileId, token)) {
            is OsOutcome.Ok -> {
                val link = req.value.link
                if (link.isNullOrBlank()) {
                    OsOutcome.Error("no download link")
                } else {
                    val bytes = try {
                        OpenSubtitlesApi.fetchBytes(link)
                    } catch (e: Exception) {
                        // Returns from the whole function, so no file is created when the fetch
                        // throws.
                        return OsOutcome.Error(e.message ?: "download failed")
                    }
                    // Prefers the name from the download response, then the hit's own name, then a
                    // fixed default.
                    val rawName = req.value.file_name?.takeIf { it.isNotBlank() }
                        ?: hit.fileName.takeIf { it.isNotBlank() }
                        ?: "subtitle.srt"
                    // Strip any path component before joining the name to `dir`.
                    val safeName = rawName.substringAfterLast('/').substringAfterLast('\\')
                    // `fileId_` keeps names unique across downloads.
                    val out = File(dir, "${hit.fileId}_$safeName")
                    try {
                        out.writeBytes(bytes)
                        OsOutcome.Ok(out)
                    } catch (e: Exception) {
                        OsOutcome.Error(e.message ?: "could not save the subtitle file")
                    }
                }
            }
            is OsOutcome.LimitReached -> req
            is OsOutcome.Error -> req
        }
    }
}
