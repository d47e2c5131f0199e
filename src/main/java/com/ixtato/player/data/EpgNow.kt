package com.ixtato.player.data

/** «Сейчас» по каналам: id канала → название текущей передачи и момент, когда обновлять. */
data class EpgNow(val titles: Map<Long, String>, val until: Long)
