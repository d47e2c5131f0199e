package coil

import kotlinx.coroutines.CoroutineScope

/** Downloads the bytes through the warm-up semaphore without decoding them. */
internal class PrefetchBytes(private val url: String) : suspend (CoroutineScope) -> Result<ByteArray?> {
    /**
     * Fixed size 720; any thrown error is captured in the Result rather than failing the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<ByteArray?> =
        runCatching { Images.bytes(url, Images.warm, 720) }
}
