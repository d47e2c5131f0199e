/*
 * Sends HTTP requests through one lazily built OkHttp client and exposes them as suspending
 * functions. The client reads httpCache once, when it is first built, so init must run before any
 * request; a later init sets the field but the client never picks it up. Each public call builds a
 * request from a URL and headers, then text, getBytes or stream enqueue it. Coroutine cancellation
 * is tied to Call.cancel, and non-2xx responses become ApiHttpException carrying the status code
 * and body.
 */
package com.ixtato.player.core.net

import android.content.Context
import com.ixtato.player.BuildConfig
import com.ixtato.player.data.Graph
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Coroutine wrapper over one shared OkHttp client.
 */
object HttpEngine {
    /**
     * Optional on-disk response cache, set up by [init] before the
     * client is first used.
     */
    @Volatile private var httpCache: Cache? = null

    fun init(context: Context) {
        // Only the first call made while the field is null creates the cache. Its size is 50 shl
        // 20 = 52,428,800 bytes (50 MiB).
        if (httpCache == null) {
        httpCache = Cache(File(context.cacheDir, "http"), 50L shl 20)
        }
    }

    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // The default dispatcher allows 5 requests per host; raised to 12.
            .dns(OwnDns)
        // Without an earlier init, the client is built with no disk cache for the rest of the
        // process.
        httpCache?.let {
        builder.cache(it)
        }
        
        builder.dispatcher(
            Dispatcher().apply { maxRequestsPerHost = 12 },
        )
        .addInterceptor(Interceptor { chain ->
            // Requests that set their own User-Agent keep it; the rest
            // get the app UA from Graph.
            val ua = Graph.userAgent
            val hasOwn = chain.request().header("User-Agent") != null
            // A blank Graph.userAgent leaves the request untouched, so OkHttp's own default
            // User-Agent is sent.
            val req = if (hasOwn || ua.isBlank()) {
        chain.request()
            } else {
        chain.request().newBuilder()
            .header("User-Agent", ua).build()
            }
            
            chain.proceed(req)
        })
        .addNetworkInterceptor(Interceptor { chain ->
            val resp = chain.proceed(chain.request())
            // Learn the server clock from the Date header when Net allows it.
            if (Net.shouldLearnClock(chain.request().url.toString(), BuildConfig.DEFAULT_PANEL_HOST)) {
        // A response without a Date header teaches nothing and is passed through.
        resp.header("Date")?.let {
        Graph.noteServerDate(it)
            }
            
            }
            
            // Default a 30 s TTL when the server sent no Cache-Control.
            if (resp.header("Cache-Control") == null) {
        // Network interceptors run before the cache stores a response, so a response without
        // Cache-Control becomes cacheable for 30 seconds.
        resp.newBuilder().header("Cache-Control", "public, max-age=30").build()
            } else {
        resp
            }
            
        })
        .build()
    }

    private val FORM = "application/x-www-form-urlencoded".toMediaType()

    private val JSON = "application/json; charset=UTF-8".toMediaType()

    /**
     * Throws if [url] is not a valid HTTP(S) URL.
     */
    fun requireValidBase(url: String) {
        // The parsed URL is discarded; only the IllegalArgumentException thrown for a malformed or
        // non-HTTP(S) URL matters.
        url.toHttpUrl()
    }

    suspend fun postForm(
        url: String,
        fields: List<Pair<String, Any?>>,
        headers: Map<String, String> = emptyMap(),
    ): String {
        // Http.form builds the encoded field string, which is sent as raw bytes with the form
        // media type.
        val body = Http.form(fields).toByteArray().toRequestBody(FORM)
        return text(
            request(url, headers).post(body).build(),
        )
    }

    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
    ): String = text(request(url, headers).get().build())

    suspend fun getBytes(
        url: String,
        headers: Map<String, String> = emptyMap(),
    ): ByteArray = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request(url, headers).get().build())
        // Cancelling the coroutine cancels the call, which makes OkHttp report onFailure; the
        // continuation is already cancelled by then.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching routes both read errors and the ApiHttpException into the
                // continuation as a failure, and use closes the response on every path.
                cont.resumeWith(runCatching {
                    response.use { r ->
                        val bytes = r.body?.bytes() ?: ByteArray(0)
                        // The body is read before the status check so the exception can carry it,
                        // decoded as UTF-8.
                        if (!r.isSuccessful) {
                            throw ApiHttpException(r.code, String(bytes, Charsets.UTF_8))
                        }
                        bytes
                    }
                })
            }
        })
    }

    suspend fun postJson(
        url: String,
        jsonBody: String,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val body = jsonBody.toRequestBody(JSON)
        return text(
            request(url, headers).post(body).build(),
        )
    }

    /**
     * GET returning the live response body; the caller must close the
     * returned [HttpStream].
     */
    suspend fun stream(
        url: String,
    ): HttpStream = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request(url, emptyMap()).get().build())
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The error body is read and the response closed; if reading fails, the
                    // exception carries a null body.
                    val body = runCatching { response.use { it.body?.string() } }.getOrNull()
                    cont.resumeWithException(ApiHttpException(response.code, body))
                    return
                }
                val result = runCatching { HttpStream(response) }
                    .onFailure { response.close() }
                // The resume callback closes the stream if the coroutine is cancelled before the
                // caller receives it, so no connection is left open.
                result.fold(
                    onSuccess = { stream -> cont.resume(stream) { stream.close() } },
                    onFailure = { cont.resumeWithException(it) },
                )
            }
        })
    }

    private fun request(url: String, headers: Map<String, String>): Request.Builder {
        val rb = Request.Builder().url(url)
        // header() replaces any earlier value for the same name, so each entry yields one header.
        for ((k, v) in headers) {
        rb.header(k, v)
        }
        
        return rb
    }

    private suspend fun text(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                cont.resumeWith(runCatching {
                    response.use { r ->
                        val body = r.body?.string() ?: ""
                        if (!r.isSuccessful) {
                            throw ApiHttpException(r.code, body)
                        }
                        body
                    }
                })
            }
        })
    }
}
