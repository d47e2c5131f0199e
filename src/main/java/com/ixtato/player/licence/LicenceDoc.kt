/*
 * Holds a licence record decoded from JSON by kotlinx.serialization, where any missing key falls
 * back to the constructor default and the tagged numeric and boolean fields are read through the
 * lenient serializers. The object is immutable, and its helpers only derive answers from the
 * decoded fields.
 */
package com.ixtato.player.licence

import com.ixtato.player.core.net.LenientBoolSerializer
import com.ixtato.player.core.net.LenientIntSerializer
import com.ixtato.player.core.net.LenientLongSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Licence document as read from JSON. Numeric and boolean fields go through
 * the shared lenient serializers.
 */
@Serializable
data class LicenceDoc(
    @SerialName("v")            @Serializable(with = LenientIntSerializer::class)  val version: Int = 1,
    @SerialName("source")       val source: String? = null,
    @SerialName("device")       val device: String = "",
    @SerialName("account")      @Serializable(with = LenientLongSerializer::class) val account: Long = 0,
    @SerialName("state")        val state: String = "",
    @SerialName("can_play")     @Serializable(with = LenientBoolSerializer::class) val canPlay: Boolean = false,
    @SerialName("message")      val message: String = "",
    @SerialName("issued_at")    @Serializable(with = LenientLongSerializer::class) val issuedAt: Long = 0,
    @SerialName("good_until")   @Serializable(with = LenientLongSerializer::class) val goodUntil: Long = 0,
    @SerialName("expires_at")   @Serializable(with = LenientLongSerializer::class) val expiresAt: Long? = null,
    @SerialName("grace_days")   @Serializable(with = LenientIntSerializer::class)  val graceDays: Int = 7,
    @SerialName("slots_used")   @Serializable(with = LenientIntSerializer::class)  val slotsUsed: Int = 0,
    @SerialName("slots_total")  @Serializable(with = LenientIntSerializer::class)  val slotsTotal: Int = 0,
) {
    /**
     * The match is exact and case-sensitive, so the empty default state gives false.
     */
    val isTrial get() = state == "trial"
    /**
     * A null or absent source gives false.
     */
    val isReseller get() = source == "reseller"

    // Whole days remaining until expiresAt, rounded up; null when there is no expiry.
    fun daysLeft(nowSeconds: Long): Int? = expiresAt?.let {
        // Adding 86399 before dividing rounds up, so s=1 gives 1, s=86400 gives 1 and s=86401
        // gives 2. An expiry at or before nowSeconds gives 0, and both values must be in seconds.
        val s = it - nowSeconds; if (s <= 0) 0 else ((s + 86399) / 86400).toInt()
    }
}
