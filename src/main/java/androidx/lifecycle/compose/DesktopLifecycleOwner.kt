package androidx.lifecycle.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

internal object DesktopLifecycleOwner : LifecycleOwner {
    /**
     * A lifecycle that stays RESUMED, shared by every composition using this owner.
     */
    override val lifecycle: Lifecycle =
        LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
}
