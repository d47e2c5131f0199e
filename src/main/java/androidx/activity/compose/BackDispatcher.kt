package androidx.activity.compose

/** Holds registered Compose BackHandlers; `back()` invokes the most recently
 * added enabled handler (LIFO), skipping disabled ones. */
object BackDispatcher {
    class Entry(var enabled: Boolean, var onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()

    fun back(): Boolean {
        /**
         * Only the lookup is locked, so the handler runs outside the lock and may add or remove
         * entries.
         */
        val top = synchronized(entries) { entries.lastOrNull { it.enabled } } ?: return false
        top.onBack()
        return true
    }

    internal fun add(e: Entry) { synchronized(entries) { entries += e } }
    internal fun remove(e: Entry) { synchronized(entries) { entries -= e } }
}
