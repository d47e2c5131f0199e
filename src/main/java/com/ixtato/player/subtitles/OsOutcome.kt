package com.ixtato.player.subtitles

/**
 * Expected (non-bug) outcomes of an OpenSubtitles call, so callers can tell a reached
 * limit apart from a general error instead of throwing.
 */
sealed class OsOutcome<out T> {
    /**
     * Wraps the successful result; a reached limit or error never carries a value.
     */
    data class Ok<T>(val value: T) : OsOutcome<T>()
    /**
     * Distinct from Error so callers can handle quota exhaustion separately.
     */
    data class LimitReached(val message: String) : OsOutcome<Nothing>()
    /** Any other failure (network, auth, missing key) — with a description. */
    data class Error(val message: String) : OsOutcome<Nothing>()
}
