/*
 * Declares three fit modes, FIT, ZOOM and FILL, in ordinal order.
 */
package com.ixtato.player.ui.tv

enum class VideoFit { FIT, ZOOM, FILL }
