/*
 * Declares the lifecycle type, which carries only its states.
 */
package androidx.lifecycle

public abstract class Lifecycle internal constructor() {
    /**
     * Declaration order sets the enum's comparison order.
     */
    public enum class State { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }
}
