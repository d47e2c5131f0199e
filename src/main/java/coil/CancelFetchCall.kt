package coil

import okhttp3.Call

/** Aborts the underlying network [call] when invoked as a cancellation handler. */
internal class CancelFetchCall(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored; any completion or cancellation cancels the call.
     */
    override fun invoke(throwable: Throwable?): Unit = call.cancel()
}
