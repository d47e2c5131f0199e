package coil

import java.io.Closeable

/** Shim only — `openSnapshot` just reports whether a non-empty cached file exists for the key. */
public class DiskCache {
    /**
     * The returned Closeable does nothing on close; only null versus non-null carries meaning.
     */
    public fun openSnapshot(key: String): Closeable? =
        Images.fileFor(key).takeIf { it.isFile && it.length() > 0 }?.let { Closeable { } }
}
