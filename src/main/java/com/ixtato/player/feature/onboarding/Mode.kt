/*
 * Defines two onboarding modes, LOGIN and CODE, carrying no data.
 */
package com.ixtato.player.feature.onboarding

internal enum class Mode { LOGIN, CODE }
