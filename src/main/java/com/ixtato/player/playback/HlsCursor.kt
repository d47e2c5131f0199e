package com.ixtato.player.playback

/**
 * Decides, on each refresh of a playlist, which segments are still to be taken.
 *
 * On the first pass a VOD playlist is taken whole and a live one from its last
 * [liveEdge] segments. After that only segments numbered past the last one taken
 * are picked. A jump of the numbers far back, beyond about two playlist lengths,
 * starts the cursor over. Segments whose URI was already written are skipped
 * whatever their number.
 */
class HlsCursor(private val liveEdge: Int = 3) {

    /**
     * -1 means nothing taken yet; every branch of next tests it before filtering by number.
     */
    private var lastSeq = -1L
    private val seen = LinkedHashSet<String>()

    fun next(p: Hls.Playlist.Media): List<Hls.Segment> {
        val segs = p.segments
        if (segs.isEmpty()) return emptyList()
        val last = segs.last().seq
        val nth: List<Hls.Segment> = when {
            lastSeq < 0L -> if (p.ended) segs else segs.takeLast(liveEdge)
            // Example: with 6 segments and lastSeq 100, a last number below 85 starts over;
            // smaller drops are treated as overlap.
            last < lastSeq - (2L * segs.size + 3L) -> {
                // the numbers went far back: start over from this playlist
                lastSeq = -1L
                seen.clear()
                segs
            }
            else -> segs.filter { it.seq > lastSeq }
        }
        // a URI already written is not taken again, even under another number
        val lst = nth.filter { it.uri !in seen }
        // on the first pass the cursor starts just before the first picked segment
        if (lastSeq < 0L && lst.isNotEmpty()) lastSeq = lst.first().seq - 1
        return lst
    }

    /** Marks a segment as written: moves the cursor and remembers its uri. */
    fun done(s: Hls.Segment) {
        // Only moves forward, so marking an older segment never rewinds the cursor.
        if (s.seq > lastSeq) lastSeq = s.seq
        // Removing first puts the uri back at the end, so the trimming below drops the oldest
        // written ones.
        seen.remove(s.uri)
        seen.add(s.uri)
        // only the most recent 512 uris are kept
        while (seen.size > 512) seen.remove(seen.first())
    }
}
