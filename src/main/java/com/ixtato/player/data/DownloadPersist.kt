/*
 * Suspending load and save pairs for download items and a string set.
 */
package com.ixtato.player.data

interface DownloadPersist {
    suspend fun load(): List<DownloadItem>
    suspend fun save(items: List<DownloadItem>)
    suspend fun loadOff(): Set<String>
    suspend fun saveOff(pids: Set<String>)
}
