/*
 * Wraps any string unchanged: parse does no checking, and toString returns the string.
 */
package android.net

class Uri private constructor(private val value: String) {
    override fun toString() = value
    companion object { fun parse(s: String) = Uri(s) }
}
