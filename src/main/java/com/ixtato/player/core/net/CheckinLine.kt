/*
 * Defines a serializable record holding two strings, a flag and an integer.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the format.
 */
@Serializable
data class CheckinLine(val u: String, val h: String, val on: Boolean, val pos: Int)
