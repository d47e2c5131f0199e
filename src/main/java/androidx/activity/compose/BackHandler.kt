package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Desktop stand-in for androidx.activity.compose.BackHandler: intercepts the
 * system-back gesture dispatched by BackDispatcher, ignoring it when `enabled`
 * is false. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // The entry calls the latest onBack without being recreated on recomposition.
    val current by rememberUpdatedState(onBack)
    val entry = remember { BackDispatcher.Entry(enabled) { current() } }
    // Enabled is updated after each successful composition, so disabled handlers stay registered
    // but are skipped.
    SideEffect { entry.enabled = enabled }
    DisposableEffect(entry) {
        BackDispatcher.add(entry)
        onDispose { BackDispatcher.remove(entry) }
    }
}
