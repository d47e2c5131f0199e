package com.ixtato.player.data

/** Orders downloads by the time they were added. */
class DownloadsOldestFirst<T> : Comparator<T> {
    /**
     * Any element that is not a DownloadItem throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as DownloadItem).addedAt, (b as DownloadItem).addedAt)
}
