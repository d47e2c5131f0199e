/*
 * Immutable pair of a cleaned name string and its list of tag strings.
 */
package com.ixtato.player.ui

data class ParsedName(val clean: String, val tags: List<String>)
