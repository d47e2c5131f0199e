/*
 * Lists four cache modes: enabled, read-only, write-only and disabled.
 */
package coil.request

enum class CachePolicy {
    ENABLED,
    READ_ONLY,
    WRITE_ONLY,
    DISABLED,
}
