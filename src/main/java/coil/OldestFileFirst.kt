package coil

import java.io.File

/** Oldest-first order for trimming the disk cache. */
class OldestFileFirst<T> : Comparator<T> {
    /**
     * Casts unchecked, so non-File elements throw ClassCastException; equal timestamps compare as
     * zero.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as File).lastModified(), (b as File).lastModified())
}
