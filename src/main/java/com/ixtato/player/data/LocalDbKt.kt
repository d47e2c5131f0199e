package com.ixtato.player.data

import android.database.Cursor
import com.ixtato.player.core.net.SeriesItem
import com.ixtato.player.core.net.VodStream

/**
 * These five columns must stay in this order. withVersion reads them by offset from the first one.
 */
private const val VERSION_COLS = "vg, lg, vq, vp, vr"

private const val VOD_TILE = "stream_id, name, icon, ext, cat_id, is_adult, url, $VERSION_COLS"

private const val SERIES_TILE = "series_id, name, cover, cat_id, $VERSION_COLS"

/** How many unfolded rows the head query reads per wanted card. */
private const val HEAD_WINDOW = 4

/** Keeps out rows marked adult; a NULL mark counts as not adult. */
private const val ADULT_OUT = " AND (is_adult IS NULL OR is_adult<>1)"

/** A VOD tile with the cursor's version columns from [at] on it, when the row names a version group. */
internal fun VodStream.withVersion(c: Cursor, at: Int): VodStream =
    c.getString(at)?.takeIf { it.isNotBlank() }?.let {
        // A blank or NULL group leaves the tile as it is, so a row without a version keeps its
        // plain name.
        copy(name = Versions.displayName(name, it), vg = it, lg = c.getString(at + 1), vq = c.getString(at + 2), vp = c.getString(at + 3), vr = c.getInt(at + 4))
    } ?: this

/** A series tile with the cursor's version columns from [at] on it, when the row names a version group. */
internal fun SeriesItem.withVersion(c: Cursor, at: Int): SeriesItem =
    c.getString(at)?.takeIf { it.isNotBlank() }?.let {
        // The offsets match VERSION_COLS: group, then lg, vq, vp, and vr read as an integer.
        copy(name = Versions.displayName(name, it), vg = it, lg = c.getString(at + 1), vq = c.getString(at + 2), vp = c.getString(at + 3), vr = c.getInt(at + 4))
    } ?: this
