package com.ixtato.player.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bundle metadata: catalog and entitlement versions plus build info.
 *
 * Every field goes through a lenient primitive serializer, so loosely typed values still parse.
 */
@Serializable
data class BundleMeta(
    @Serializable(with = LenientBoolSerializer::class)
    val ok: Boolean = false,
    @SerialName("catalog_version")
    @Serializable(with = LenientLongSerializer::class)
    val catalogVersion: Long = 0,
    @SerialName("entitlement_version")
    @Serializable(with = LenientLongSerializer::class)
    val entitlementVersion: Long = 0,
    @SerialName("built_at")
    @Serializable(with = LenientLongSerializer::class)
    val builtAt: Long = 0,
    @Serializable(with = LenientBoolSerializer::class)
    val fresh: Boolean = false,
    /** Optional; stays null when the response does not carry it. */
    @Serializable(with = LenientIntSerializer::class)
    val dl: Int? = null,
)
