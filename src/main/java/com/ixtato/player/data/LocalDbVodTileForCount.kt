package com.ixtato.player.data

import android.database.Cursor
import com.ixtato.player.core.net.VodStream

/** Reads a film tile from a cursor row through [LocalDb.vodTile]. */
internal class LocalDbVodTileForCount(private val owner: LocalDb) : (Cursor) -> VodStream { override fun invoke(c: Cursor): VodStream = owner.vodTile(c) }
