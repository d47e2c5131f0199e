package com.ixtato.player.data

/**
 * A Home "Continue watching" entry, plus series "up next" entries (queue non-empty). [ref] is the item to
 * play on tap; [show] is the show's name for a series row ("" by default).
 */
data class ContinueItem(
    val ref: MediaRef,
    val fraction: Float,
    val at: Long,
    val show: String = "",
    /** Series "up next" only: the playable queue + the index within it. Empty for a plain resume. */
    val queue: List<MediaRef> = emptyList(),
    val index: Int = 0,
    /** The resume key the entry's progress is looked up by. Default = the key of [ref]. */
    val progressKey: String = ref.key,
) {
    /** True when this entry carries an "Up next" queue. */
    val isNext: Boolean get() = queue.isNotEmpty()
}
