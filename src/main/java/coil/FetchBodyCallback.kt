/*
 * Bridges an asynchronous OkHttp call to a suspended fetch: whichever callback fires resumes the
 * continuation at most once, so the caller sees every failure as a null result.
 */
package coil

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Resumes the waiting fetch with the raw response body — or null on a network error, a
 *  non-2xx response or an unreadable body. */
class FetchBodyCallback internal constructor(private val cont: CancellableContinuation<ByteArray?>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check avoids resuming twice or after cancellation, which would throw.
        if (cont.isActive) cont.resume(null)
    }

    /**
     * The whole body is read into memory before the waiting fetch resumes.
     */
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path; a body read failure becomes null instead of
        // propagating.
        val bytes = response.use { if (it.isSuccessful) runCatching { it.body?.bytes() }.getOrNull() else null }
        // Resumes with null for a non-2xx response, matching the failure path.
        if (cont.isActive) cont.resume(bytes)
    }
}
