package com.ixtato.player.feature.catalog

import com.ixtato.player.core.net.Category

/**
 * Anahtar başına katalog cache'i. Navigasyonla ekran yeniden oluşturulunca sıfırlanmaz:
 * kategoriler, açık kategori, yüklenmiş liste, listenin kategorisi ve tür filtresi saklanır.
 */
internal object CatalogCache {
    /**
     * Snapshots hold list references as given, so a caller that mutates a list afterwards changes
     * what a later screen restores.
     */
    class Snap(
        val cats: List<Category>,
        val selected: String?,
        val items: List<PosterItem>,
        val itemsCat: String?,
        val genreFilter: String? = null,
    )
    /**
     * Plain HashMap with no locking, so access has to stay on one thread; entries live for the
     * whole process until removed.
     */
    val snaps = HashMap<String, Snap>()
    /** Geri-dönüşte grid'in açılacağı odak indeksi. */
    val returns = HashMap<String, Int>()
}
