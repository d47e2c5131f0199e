/*
 * Names the three row shapes a SportEvent can take in its kind field.
 */
package com.ixtato.player.core.net

enum class SportKind { MATCH, SINGLE, CHANNEL }
