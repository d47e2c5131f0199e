package com.ixtato.player.feature.live

/** Zonas do browser de direto. */
private enum class Zone { RAIL, CATS, GRID }
