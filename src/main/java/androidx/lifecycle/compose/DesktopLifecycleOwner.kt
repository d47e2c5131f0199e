package androidx.lifecycle.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal object DesktopLifecycleOwner : LifecycleOwner {
    /**
     * A bare lifecycle with no state tracking, shared by every composition using this owner.
     */
    override val lifecycle: Lifecycle = object : Lifecycle() {}
}
