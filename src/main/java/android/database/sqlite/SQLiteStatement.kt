/*
 * Wraps one SQL string as a reusable prepared statement. Bind calls only record values by 1-based
 * index; each execute method runs through the database's onWriter, reusing the JDBC statement
 * while it is open, then binds the recorded values in order. Bindings persist until clearBindings.
 */
package android.database.sqlite

import java.io.Closeable
import java.sql.PreparedStatement

class SQLiteStatement(private val db: SQLiteDatabase, private val sql: String) : Closeable {
    private val args = HashMap<Int, Any?>()
    private var st: PreparedStatement? = null

    fun bindString(index: Int, value: String) { args[index] = value }
    fun bindLong(index: Int, value: Long) { args[index] = value }
    fun bindDouble(index: Int, value: Double) { args[index] = value }
    fun bindBlob(index: Int, value: ByteArray) { args[index] = value }
    fun bindNull(index: Int) { args[index] = null }

    fun bindAllArgsAsStrings(values: Array<String>?) {
        values?.forEachIndexed { i, v -> args[i + 1] = v }
    }

    fun clearBindings() { args.clear() }

    private fun <T> run(block: (PreparedStatement) -> T): T = db.onWriter { conn ->
        val s = st?.takeIf { !it.isClosed } ?: conn.prepareStatement(sql).also { st = it }
        s.clearParameters()
        // bind by index order 1..N from args map
        val maxIndex = args.keys.maxOrNull() ?: 0
        val arr = arrayOfNulls<Any>(maxIndex)
        for (i in 1..maxIndex) arr[i - 1] = args[i]
        db.bind(s, arr)
        block(s)
    }

    fun execute() { run { it.execute() } }
    fun executeInsert(): Long = run {
        it.executeUpdate()
        // The new row id is read with last_insert_rowid() on the same connection; -1 if no row
        // comes back.
        it.connection.createStatement().use { stmt ->
            stmt.executeQuery("SELECT last_insert_rowid()").use { r -> if (r.next()) r.getLong(1) else -1L }
        }
    }
    fun executeUpdateDelete(): Int = run { it.executeUpdate() }
    /**
     * No result row yields 0 for the long query and null for the string query.
     */
    fun simpleQueryForLong(): Long = run { s -> s.executeQuery().use { if (it.next()) it.getLong(1) else 0L } }
    fun simpleQueryForString(): String? = run { s -> s.executeQuery().use { if (it.next()) it.getString(1) else null } }

    override fun close() {
        runCatching { st?.close() }
        st = null
    }
}
