package com.ixtato.player.core

/**
 * A failure with a stable [code] and, when given, the server's own message.
 */
class HonestFailure(
    val code: String,
    val serverMessage: String? = null,
) : Exception(serverMessage ?: code)
