/*
 * Provides lifecycle owners to compositions, defaulting to the shared desktop owner set to
 * RESUMED.
 */
@file:JvmName("LocalLifecycleOwnerKt")

package androidx.lifecycle.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

/**
 * Being static, a new provided value recomposes all content under the provider.
 */
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner> =
    staticCompositionLocalOf { DesktopLifecycleOwner }
