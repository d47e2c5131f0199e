/*
 * Persists recordings, scheduled recordings and two string settings in the recStore preferences
 * DataStore, and keeps each list as one JSON string under its own key. Reads come from flows built
 * on the store's data, and the Now helpers take their first value. Each list write decodes the
 * current list inside an edit, changes it and re-encodes it, so every change is one atomic
 * read-modify-write. Removing a recording also deletes its files on the IO dispatcher after the
 * edit commits.
 */
package com.ixtato.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixtato.player.core.net.TolerantListSerializer
import com.ixtato.player.core.net.netJson
import com.ixtato.player.playback.RecordingFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class RecordingStore(private val context: Context) {
  private val type = RECORDINGS
  private val schedType = SCHEDULED
  internal val key = stringPreferencesKey("recordings")
  internal val schedKey = stringPreferencesKey("scheduled")
  internal val placeKey = stringPreferencesKey("place")
  internal val folderKey = stringPreferencesKey("folder")

  /**
   * A missing key decodes to an empty list rather than failing.
   */
  internal fun read(json: String?): List<Recording> = json?.let { netJson.decodeFromString(type, it) } ?: emptyList()
  internal fun readSched(json: String?): List<ScheduledRecording> = json?.let { netJson.decodeFromString(schedType, it) } ?: emptyList()

  val recordings: Flow<List<Recording>> = RecordingStoreRecordingsFlow(context.recStore.data, this)
  val scheduled: Flow<List<ScheduledRecording>> = RecordingStoreScheduledFlow(context.recStore.data, this)
  val place: Flow<String> = RecordingStorePlaceFlow(context.recStore.data, this)
  val folder: Flow<String> = RecordingStoreFolderFlow(context.recStore.data, this)

  suspend fun add(r: Recording) = context.recStore.edit { p ->
    val cur = read(p[key])
    // The new entry goes first and any stored entry with the same id is dropped, so re-adding an
    // id replaces it rather than duplicating it.
    p[key] = netJson.encodeToString(type, listOf(r) + cur.filterNot { it.id == r.id })
  }

  suspend fun remove(id: String) {
    // Capture the removed row so its files can be deleted afterwards; nothing is deleted if no row matched.
    var gone: Recording? = null
    context.recStore.edit { p ->
      val cur = read(p[key])
      // If several rows share the id, all of them are removed but only the first one's files are
      // deleted.
      gone = cur.firstOrNull { it.id == id }
      p[key] = netJson.encodeToString(type, cur.filterNot { it.id == id })
    }
    val r = gone ?: return
    // Only SMB recordings need the share's config; a failed snapshot leaves it null.
    val config = if (RecordingFiles.isSmb(r.path)) {
      runCatching { Graph.smb.snapshot() }.getOrNull()
    } else {
      null
    }
    // Runs after the edit has committed, so a failure while deleting files cannot restore the
    // removed row.
    withContext(Dispatchers.IO, RecordingStoreDeleteFile(r, config))
  }

  suspend fun addScheduled(s: ScheduledRecording) = context.recStore.edit { p ->
    val cur = readSched(p[schedKey])
    p[schedKey] = netJson.encodeToString(schedType, listOf(s) + cur.filterNot { it.id == s.id })
  }

  /**
   * Plan the add AND persist it in one edit. Returns the outcome plus the entries of the new list
   * that were not in the old one.
   */
  suspend fun planScheduled(s: ScheduledRecording, now: Long): Pair<RecordingPlan.Add, List<ScheduledRecording>> {
    var outcome = RecordingPlan.Add.ADDED
    var changed = emptyList<ScheduledRecording>()
    context.recStore.edit { p ->
      val cur = readSched(p[schedKey])
      // The list is written only when the plan reports ADDED; any other outcome leaves storage
      // untouched and changed empty.
      val (next, res) = RecordingPlan.add(cur, s, now)
      outcome = res
      if (res == RecordingPlan.Add.ADDED) {
        p[schedKey] = netJson.encodeToString(schedType, next)
        // Entries are compared with ==, so an entry whose fields the plan altered counts as new;
        // for example, cur [A] and next [A, s] give [s].
        changed = next.filter { n -> cur.none { it == n } }
      }
    }
    return outcome to changed
  }

  /** True when a scheduled recording with this id exists. */
  suspend fun isScheduled(id: String): Boolean = scheduled.first().any { it.id == id }

  suspend fun setPlace(v: String) = context.recStore.edit { it[placeKey] = v }
  suspend fun placeNow(): String = place.first()
  suspend fun setFolder(v: String) = context.recStore.edit { it[folderKey] = v }
  suspend fun folderNow(): String = folder.first()

  /**
   * An unknown id rewrites the list unchanged.
   */
  suspend fun removeScheduled(id: String) = context.recStore.edit { p ->
    p[schedKey] = netJson.encodeToString(schedType, readSched(p[schedKey]).filterNot { it.id == id })
  }

  /**
   * Reads only the current snapshot and does not wait for later writes.
   */
  suspend fun scheduledNow(): List<ScheduledRecording> = scheduled.first()

  companion object {
    // Tolerant list serializers for the stored JSON lists.
    internal val RECORDINGS = TolerantListSerializer(Recording.serializer())
    internal val SCHEDULED = TolerantListSerializer(ScheduledRecording.serializer())
  }
}
