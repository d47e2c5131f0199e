package coil

import coil.request.ImageRequest

/**
 * Shim only.
 *
 * `execute` warms the on-disk cache for string data (see [Images.prefetch]) and always
 * returns null.
 */
public class ImageLoader {
    /**
     * Never null here, so callers' null checks on diskCache always pass.
     */
    public val diskCache: DiskCache? = DiskCache()

    /**
     * Only String data is prefetched; other data types are ignored, and callers always get null.
     */
    public suspend fun execute(request: ImageRequest): Any? {
        (request.data as? String)?.let { Images.prefetch(it) }
        return null
    }
}
