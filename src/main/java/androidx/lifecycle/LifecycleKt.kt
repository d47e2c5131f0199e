/*
 * Runs the block once, without regard to the requested state.
 */
@file:JvmName("LifecycleKt")

package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope returns only after the block and any coroutines it launched finish.
 */
public suspend fun Lifecycle.repeatOnLifecycle(
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit,
): Unit = coroutineScope { block() }
