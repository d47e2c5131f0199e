/*
 * Builds an immutable request holding data, crossfade duration and logo flag through a chained
 * builder, whose build call copies the values set so far.
 */
package coil.request

import android.content.Context

class ImageRequest private constructor(
    val data: Any?,
    val crossfadeMs: Int,
    val logo: Boolean,
) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var data: Any? = null
        private var crossfadeMs: Int = 0
        private var logo: Boolean = false

        fun data(d: Any?): Builder { data = d; return this }
        fun crossfade(ms: Int): Builder { crossfadeMs = ms; return this }
        /**
         * True gives a 200 ms crossfade and false gives none; whichever crossfade overload is
         * called last sets the value.
         */
        fun crossfade(on: Boolean): Builder { crossfadeMs = if (on) 200 else 0; return this }
        fun logo(on: Boolean): Builder { logo = on; return this }
        fun size(w: Int, h: Int): Builder = this
        fun memoryCachePolicy(p: CachePolicy): Builder = this
        fun diskCachePolicy(p: CachePolicy): Builder = this

        fun build(): ImageRequest = ImageRequest(data, crossfadeMs, logo)
    }
}
