/*
 * Runs as a suspending block that builds an API from the client profile's host, requests the
 * sports feed with that profile's username and password, and returns the body as text.
 */
package com.ixtato.player.data

import com.ixtato.player.core.net.Net
import com.ixtato.player.core.net.XtreamApi
import kotlinx.coroutines.CoroutineScope

/** Fetches the sports feed for [asked] through [client]'s profile and reads the whole
 *  body as UTF-8, closing the stream afterwards. */
internal class SportsRepoFetchFeed(
    private val client: XtreamClient,
    private val asked: String?
) : suspend (CoroutineScope) -> String {
    /**
     * A null asked value is passed through to the request unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): String {
        val api: XtreamApi = Net.api(client.profile.host)
        // The response body is closed by use even when reading throws, so a failed read never
        // leaves the connection open.
        return api.sports(client.profile.username, client.profile.password, asked).use { rsp ->
            rsp.source.readUtf8()
        }
    }
}
