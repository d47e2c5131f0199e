/*
 * The coroutine body behind a subtitle row's click. It asks the controller to download one hit. On
 * success it hands a SubtitlePick of the saved path, language and release to the player and closes
 * the panel; on failure it writes an error text and clears the row's downloading id. It shares the
 * error and downloading-id states with the panel that launched it.
 */
package com.ixtato.player.feature.player

import androidx.compose.runtime.MutableState
import com.ixtato.player.subtitles.OsOutcome
import com.ixtato.player.subtitles.SubtitleHit
import com.ixtato.player.subtitles.SubtitlesController
import kotlinx.coroutines.CoroutineScope

/** Downloads the picked [hit] and hands the saved subtitle back to the player. */
internal class DownloadPickedSubtitle(
  private val controller: SubtitlesController,
  private val hit: SubtitleHit,
  private val accountToken: String,
  private val onPicked: (SubtitlePick) -> Unit,
  private val onClose: () -> Unit,
  private val limitSuffix: String,
  private val genericError: String,
  private val errorState: MutableState<String?>,
  private val downloadingIdState: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * SubtitleSearchPanel sets downloadingIdState before launching this block, which blocks further
   * picks until a failure path clears the id.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // A blank token is passed as null rather than as an empty string.
    when (val d = controller.download(hit, accountToken.ifBlank { null })) {
      is OsOutcome.Ok -> {
        // On success the pick is delivered before the panel closes; the downloading marker is not
        // reset on this path.
        onPicked(SubtitlePick(d.value.path, hit.language, hit.release))
        onClose()
      }
      is OsOutcome.LimitReached -> {
        // Both failure paths clear the downloading id so the row can be tried again; only the
        // limit case keeps the service message.
        errorState.value = d.message + limitSuffix
        downloadingIdState.value = null
      }
      is OsOutcome.Error -> {
        errorState.value = genericError
        downloadingIdState.value = null
      }
    }
  }
}
