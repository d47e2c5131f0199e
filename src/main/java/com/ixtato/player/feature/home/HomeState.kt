package com.ixtato.player.feature.home

/**
 * Ana Sayfa'nın son seçili sekmesi — ekran yeniden oluşunca aynı sekmeye dönmek için.
 */
object HomeState {
    /**
     * Null means no tab was chosen yet in this process; the value is lost on process restart.
     */
    var tab: String? = null
}
