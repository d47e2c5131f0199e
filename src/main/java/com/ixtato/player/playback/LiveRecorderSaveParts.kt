/*
 * Turns the parts of one finished session into Recording entries and passes them to
 * recorder.onSaved, one call per part, in list order. Each part's span comes from its neighbours:
 * it ends where the next part opened. The session's startedAt and endedAt close the two outer
 * ends.
 */
package com.ixtato.player.playback

import com.ixtato.player.data.Recording
import kotlinx.coroutines.CoroutineScope

/**
 * Hands each part of a finished session over as its own recording. With more
 * than one part, ids and titles get the part's number.
 */
internal class LiveRecorderSaveParts(
    private val parts: List<LiveRecorder.Part>,
    private val recorder: LiveRecorder,
    private val session: LiveRecorder.Session,
    private val endedAt: Long,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Example: session id s, startedAt 90, parts opened at 100 and 500, endedAt 900. This saves
     * s-1 running 90 to 500 and s-2 running 500 to 900. A single part would be saved as s, running
     * 90 to 900.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Titles and ids are numbered from 1; a single part keeps the session's own id and title.
        parts.forEachIndexed { index, part ->
            val multi = parts.size > 1
            // One recording per part, in order; an empty list saves nothing.
            recorder.onSaved(Recording(
                if (multi) "${session.id}-${index + 1}" else session.id,
                if (multi) "${session.req.title} (${index + 1})" else session.req.title,
                part.path,
                session.req.icon,
                // a part ends where the next one opens, the last one with the session
                if (index == parts.lastIndex) endedAt else parts[index + 1].openedAt,
                session.req.channel,
                // the first part counts from the session's start
                if (index == 0) session.startedAt else part.openedAt,
                part.bytes,
            ))
        }
    }
}
