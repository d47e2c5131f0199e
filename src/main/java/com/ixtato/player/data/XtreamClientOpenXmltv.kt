package com.ixtato.player.data

import java.io.InputStream

/**
 * Opens the XMLTV document at [url] as a raw byte stream through the client's API.
 */
internal class XtreamClientOpenXmltv(
    private val client: XtreamClient,
    private val url: String,
) : suspend () -> InputStream {
    /**
     * The caller owns the returned stream and must close it.
     */
    override suspend fun invoke(): InputStream = client.api.raw(url).source.inputStream()
}
