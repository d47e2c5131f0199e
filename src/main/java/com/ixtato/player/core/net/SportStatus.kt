/*
 * Event phases: SportEvent.isLive checks for LIVE, and hasScore is always false for PRE.
 */
package com.ixtato.player.core.net

enum class SportStatus { PRE, LIVE, POST }
