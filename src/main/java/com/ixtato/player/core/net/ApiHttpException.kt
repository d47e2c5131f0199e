package com.ixtato.player.core.net

/**
 * Carrier for a failed HTTP call: the status [code] and the optional
 * [errorBody] that came with it.
 */
class ApiHttpException(
    val code: Int,
    val errorBody: String?,
) : RuntimeException("HTTP $code") {

    /** Method-style accessor for [code]. */
    fun code(): Int = code
}
