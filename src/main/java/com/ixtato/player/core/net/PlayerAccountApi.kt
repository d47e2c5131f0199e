/*
 * Wraps each player endpoint in a suspend call that turns a typed request into JSON, posts it to a
 * path under base, and decodes the reply with the given serializer. Every endpoint except pubkey
 * goes through the shared post helper; pubkey is a plain GET. Only claimDevice adds a header.
 */
package com.ixtato.player.core.net

// Typed client for the player's /api/player/* endpoints.
class PlayerAccountApi(private val base: String) {

    /**
     * hello and sync both decode into DeviceSyncResponse, so callers get the same reply shape from
     * either.
     */
    suspend fun hello(body: DeviceHelloRequest) = post("api/player/device/hello", DeviceHelloRequest.serializer(), body, DeviceSyncResponse.serializer())
    suspend fun sync(body: DeviceAuthRequest) = post("api/player/device/sync", DeviceAuthRequest.serializer(), body, DeviceSyncResponse.serializer())
    suspend fun inbox(body: DeviceAuthRequest) = post("api/player/device/inbox", DeviceAuthRequest.serializer(), body, DeviceInboxResponse.serializer())
    suspend fun checkin(body: DeviceCheckinRequest) = post("api/player/device/checkin", DeviceCheckinRequest.serializer(), body, DeviceCheckinResponse.serializer())
    suspend fun pending(body: DeviceAuthRequest) = post("api/player/device/pending", DeviceAuthRequest.serializer(), body, DevicePendingResponse.serializer())
    suspend fun sourceCheck(body: SourceCheckRequest) = post("api/player/source-check", SourceCheckRequest.serializer(), body, SourceCheckResponse.serializer())

    /**
     * Uses GET with no request body because this endpoint takes no input.
     */
    suspend fun pubkey(): PubkeyResponse = Http.decode(
        PubkeyResponse.serializer(),
        HttpEngine.getText(Http.url(base, "api/player/pubkey")),
    )

    suspend fun login(body: LoginRequest) = post("api/player/login", LoginRequest.serializer(), body, LoginResponse.serializer())
    /**
     * bearer becomes the full Authorization value unchanged; no prefix is added here.
     */
    suspend fun claimDevice(bearer: String, body: ClaimDeviceRequest) = post("api/player/devices", ClaimDeviceRequest.serializer(), body, ClaimDeviceResponse.serializer(), mapOf("Authorization" to bearer))

    /**
     * Nothing here catches errors, so failures from encoding, the request or decoding reach the
     * caller.
     */
    private suspend fun <B, T> post(
        path: String, bodySerializer: kotlinx.serialization.KSerializer<B>, body: B,
        answer: kotlinx.serialization.KSerializer<T>, headers: Map<String, String> = emptyMap(),
    ): T = Http.decode(answer, HttpEngine.postJson(Http.url(base, path), netJson.encodeToString(bodySerializer, body), headers))
}
