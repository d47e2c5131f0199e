package com.ixtato.player.data

import com.ixtato.player.core.net.AllDevicesResponse
import com.ixtato.player.core.net.ApiHttpException
import com.ixtato.player.core.net.DeviceCard
import com.ixtato.player.core.net.netJson

import java.util.concurrent.CancellationException

/**
 * "Mis dispositivos" for the paired-TV screen: the devices of each of the
 * household's logins. A login only answers for its own devices, so the
 * screen iterates the profiles and asks each one through its own client.
 */
object MyDevices {
    /**
     * Refresh intervals in milliseconds: 30 s when idle, 4 s while something is busy.
     */
    const val IDLE_EVERY_MS = 30_000L
    const val BUSY_EVERY_MS = 4_000L

    /** One profile's answer: its own client + its all-devices list. */
    class Section(
        val profile: Profile,
        val client: XtreamClient,
        val list: AllDevicesResponse,
    )

    /** The panel's refusal, with its raw message if it gave one. */
    class Refused(val reason: String?) : Exception(reason ?: "no answer")

    /** One sweep over the household: asks every non-M3U profile (one per
     * username and host) for its own devices, one after another. Profiles
     * whose request fails or is not ok are dropped silently. */
    suspend fun load(): List<Section> {
        /**
         * A failing device-code lookup still lets the sweep run, sending an empty code rather than
         * aborting every profile.
         */
        val code = runCatching { Graph.licenceRepo.deviceCode() }.getOrNull() ?: ""
        return Graph.profiles.shownProfiles()
            .filter { !it.isM3u && it.username.isNotBlank() }
            .distinctBy { it.username.lowercase() to it.host.trimEnd('/') }
            .mapNotNull { profile ->
                val client = Graph.clientFor(profile)
                // runCatching also catches cancellation, so a cancelled sweep drops this profile
                // and carries on to the next one instead of stopping.
                val list = runCatching { client.myDevicesAll(code) }
                    .getOrNull()?.takeIf { it.ok }
                    ?: return@mapNotNull null
                Section(profile, client, list)
            }
    }

    /** Runs [action] on one device of one profile. Result with the refreshed
     * list, or with why the panel refused. */
    suspend fun act(s: Section, deviceId: Long, action: String): Result<AllDevicesResponse> {
        val code = runCatching { Graph.licenceRepo.deviceCode() }.getOrNull() ?: ""
        return try {
            val resp = s.client.myDeviceAction(deviceId, action, code)
            if (resp.ok) Result.success(resp) else Result.failure(Refused(resp.error))
        } catch (e: ApiHttpException) {
            // Error answers may carry {ok,error} in the body; relay that message.
            val reason = runCatching {
                // A body that is missing, not JSON or lacks an error decodes to null here, and a
                // blank message is dropped too, so Refused falls back to "no answer".
                e.errorBody?.let { netJson.decodeFromString(AllDevicesResponse.serializer(), it).error }
            }.getOrNull()?.takeIf { it.isNotBlank() }
            Result.failure(Refused(reason))
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown before the generic
            // catch below; otherwise a cancelled coroutine would be reported as a refusal and keep
            // running.
            throw e
        } catch (e: Exception) {
            Result.failure(Refused(null))
        }
    }

    /**
     * Any failure, including a thrown request, reads as false; the caller gets no reason.
     */
    suspend fun stop(s: Section, sessionId: Long): Boolean =
        runCatching { s.client.myDeviceKick(sessionId).ok }.getOrDefault(false)

    /** This TV first, then playing, then the most recently seen. */
    fun sorted(s: Section): List<DeviceCard> =
        s.list.devices.sortedWith(
            compareByDescending<DeviceCard> { it.id == s.list.this_device }
                .thenByDescending { it.on }
                .thenByDescending { it.last_seen },
        )
}
