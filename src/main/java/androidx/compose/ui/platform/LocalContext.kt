package androidx.compose.ui.platform

import android.content.Context

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Desktop stub for LocalContext
 * In the actual Android Compose implementation, this provides the Context from the current window.
 */
val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf {
    // Reading this without an enclosing provider fails at once, so every composition must supply a
    // Context first.
    error("LocalContext is provided by the window")
}
