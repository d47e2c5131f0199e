package com.ixtato.player.feature.live

/** Zonas do browser de direto. */
internal enum class Zone { RAIL, CATS, GRID }
