package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/** Sign-in reply: the account token, or an error. */
@Serializable
data class LoginResponse(
    val token: String? = null,
    val error: String? = null,
)
