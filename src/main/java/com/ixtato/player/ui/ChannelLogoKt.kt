package com.ixtato.player.ui

import coil.request.ImageRequest

/** Flags an image request as a channel logo. */
fun ImageRequest.Builder.channelLogo(): ImageRequest.Builder = logo(true)
