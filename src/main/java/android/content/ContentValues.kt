/*
 * Collects column values for one row in insertion order in a LinkedHashMap, which internal code
 * reads back through getValues.
 */
package android.content

class ContentValues {
    private val values = LinkedHashMap<String, Any?>()
    internal fun getValues(): LinkedHashMap<String, Any?> = values

    fun put(key: String, value: String?) { values[key] = value }
    fun put(key: String, value: Int?) { values[key] = value }
    fun put(key: String, value: Long?) { values[key] = value }
    fun put(key: String, value: Double?) { values[key] = value }
    fun put(key: String, value: Float?) { values[key] = value }
    /**
     * Booleans are stored as 1 or 0, so put("done", true) keeps the Int 1; null stays null.
     */
    fun put(key: String, value: Boolean?) { values[key] = value?.let { if (it) 1 else 0 } }
    fun put(key: String, value: ByteArray?) { values[key] = value }
    fun putNull(key: String) { values[key] = null }

    fun size(): Int = values.size
    fun keySet(): Set<String> = values.keys
    operator fun get(key: String): Any? = values[key]
    fun clear() { values.clear() }
}
