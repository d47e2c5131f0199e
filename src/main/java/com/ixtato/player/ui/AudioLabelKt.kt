/*
 * Compose form of the channel label, taking the mono and stereo words from string resources;
 * non-positive counts give null.
 */
package com.ixtato.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixtato.player.R

@Composable
fun audioLabel(channels: Int): String? =
    if (channels <= 0) null
    else AudioLabel.of(channels, stringResource(R.string.audio_mono), stringResource(R.string.audio_stereo))
