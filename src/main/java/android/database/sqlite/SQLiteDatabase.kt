package android.database.sqlite

import android.content.ContentValues
import android.database.Cursor
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Android-like database over sqlite-jdbc. All writes go through one writer connection under a lock;
 * a transaction holds that lock until its outermost end, and reads on the thread holding it use the
 * writer too, so they see the uncommitted rows. Other threads read on pooled reader connections.
 */
class SQLiteDatabase(file: File) {
    /**
     * Every reader connection is opened from this same URL, so readers and the writer share one
     * database file.
     */
    private val url = "jdbc:sqlite:${file.path}"
    /**
     * Opened eagerly, so a failure to open the file throws from the constructor.
     */
    private val writer: Connection = DriverManager.getConnection(url)
    /**
     * Reentrant, so a thread inside a transaction can still call execSQL or insert: onWriter takes
     * the lock again and the hold count rises and falls without deadlock.
     */
    private val lock = ReentrantLock()
    /**
     * Idle reader connections; rawQuery adds a new one when the queue is empty and returns it
     * after the query.
     */
    private val readers = ConcurrentLinkedQueue<Connection>()

    // Transaction state, touched only by the lock holder
    private var depth = 0
    /**
     * Whether the innermost open level called setTransactionSuccessful; reset by every begin and
     * end.
     */
    private var markedOk = false
    /**
     * Example: begin, begin, setTransactionSuccessful, end, end. The inner end keeps allOk true,
     * the outer end is unmarked and sets it false, so the final statement is ROLLBACK.
     */
    private var allOk = true

    /**
     * Reflects only the writer; rawQuery reads it to decide whether a borrowed reader goes back to
     * the queue.
     */
    val isOpen: Boolean get() = !writer.isClosed

    /**
     * Waits for the lock, so it blocks until another thread's open transaction ends.
     */
    fun close() = lock.withLock {
        writer.close()
        // Drains the queue until poll returns null; readers borrowed at this moment are closed by
        // rawQuery once isOpen is false.
        while (true) (readers.poll() ?: break).close()
    }

    fun getVersion(): Int = onWriter { c ->
        c.createStatement().use { s -> s.executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 } }
    }

    fun setVersion(version: Int) = execSQL("PRAGMA user_version = $version")

    /**
     * True only when SQLite reports the mode is now wal, compared ignoring case; any other
     * reported mode gives false.
     */
    fun enableWriteAheadLogging(): Boolean = onWriter { c ->
        c.createStatement().use { s -> s.executeQuery("PRAGMA journal_mode=WAL").use { it.next() && it.getString(1).equals("wal", true) } }
    }

    /** Nested calls join the outer transaction; it commits only if every level was marked successful. */
    fun beginTransaction() {
        // The lock is not released on success; it stays held until the matching endTransaction, so
        // begin and end must be paired on the same thread.
        lock.lock()
        // Only the outermost level starts a SQLite transaction; IMMEDIATE takes the database write
        // lock at once instead of at the first write.
        if (depth == 0) {
            // No endTransaction will follow a failed BEGIN, so the hold is dropped here; depth
            // stays 0.
            try { execSQL("BEGIN IMMEDIATE") } catch (e: Throwable) { lock.unlock(); throw e }
            allOk = true
        }
        depth++
        markedOk = false
    }

    fun setTransactionSuccessful() {
        check(lock.isHeldByCurrentThread && depth > 0) { "no transaction on this thread" }
        markedOk = true
    }

    fun endTransaction() {
        check(lock.isHeldByCurrentThread && depth > 0) { "no transaction on this thread" }
        try {
            // One unmarked level taints the whole transaction.
            if (!markedOk) allOk = false
            markedOk = false
            // Inner ends only decrement depth; the decision runs when depth returns to 0.
            if (--depth == 0) execSQL(if (allOk) "COMMIT" else "ROLLBACK")
        } finally {
            // Each end releases exactly the one hold its begin took, also when COMMIT or ROLLBACK
            // throws (depth has already been decremented by then).
            lock.unlock()
        }
    }

    fun execSQL(sql: String) {
        onWriter { c -> c.createStatement().use { it.execute(sql) } }
    }

    fun execSQL(sql: String, bindArgs: Array<out Any?>) {
        onWriter { c -> c.prepareStatement(sql).use { bind(it, arrayOf<Any?>(*bindArgs)); it.execute() } }
    }

    /** Runs on the writer when this thread holds a transaction, else on a reader; every row is read into the cursor. */
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        // The lock holder reads through the writer, so it sees its own uncommitted rows.
        if (lock.isHeldByCurrentThread) return onWriter { query(it, sql, selectionArgs) }
        val c = readers.poll() ?: DriverManager.getConnection(url)
        try {
            return query(c, sql, selectionArgs)
        } finally {
            // Once the database is closed, the borrowed connection is closed instead of pooled, so
            // nothing stays in the queue after close.
            if (isOpen) readers.add(c) else c.close()
        }
    }

    /**
     * A null args array binds nothing; statement and result set are closed before the Cursor is
     * returned.
     */
    private fun query(c: Connection, sql: String, args: Array<String>?): Cursor =
        c.prepareStatement(sql).use { st ->
            bind(st, arrayOf<Any?>(*args.orEmpty()))
            st.executeQuery().use { rs ->
                val meta = rs.metaData
                // Labels rather than names, so an alias such as "SELECT id AS k" gives the column
                // "k".
                val cols = (1..meta.columnCount).map { meta.getColumnLabel(it) }
                val rows = ArrayList<Array<Any?>>()
                while (rs.next()) rows.add(Array(cols.size) { rs.getObject(it + 1) })
                Cursor(cols, rows)
            }
        }

    /** As on Android, a failed insert returns -1 instead of throwing. */
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = try {
        // Only SQLException becomes -1; other exceptions still propagate.
        insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE)
    } catch (e: SQLException) {
        -1L
    }

    /** Returns the new row id, or -1 when no row was inserted. */
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long {
        val map = values.getValues()
        // With empty values only nullColumnHack is named, giving e.g. "INSERT INTO t(hack)
        // VALUES(NULL)".
        val cols = if (map.isEmpty()) nullColumnHack.orEmpty() else map.keys.joinToString(",")
        val marks = if (map.isEmpty()) "NULL" else map.keys.joinToString(",") { "?" }
        // Example: values {a=1,b=2} with CONFLICT_REPLACE give "INSERT OR REPLACE INTO t(a,b)
        // VALUES(?,?)". A code outside 0..5 throws from the array index.
        val sql = "INSERT${CONFLICT_CLAUSES[conflictAlgorithm]} INTO $table($cols) VALUES($marks)"
        // The insert and last_insert_rowid run in one locked block, so no other write on the
        // writer can come between them.
        return onWriter { c ->
            val n = c.prepareStatement(sql).use { bind(it, map.values.toTypedArray()); it.executeUpdate() }
            // No row changed, e.g. when OR IGNORE skipped it.
            if (n <= 0) -1L
            else c.createStatement().use { s -> s.executeQuery("SELECT last_insert_rowid()").use { it.next(); it.getLong(1) } }
        }
    }

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int {
        val map = values.getValues()
        val sql = "UPDATE $table SET ${map.keys.joinToString(",") { "$it=?" }}" + where(whereClause)
        // Value arguments come before the where arguments so they line up with the placeholders:
        // {name="x"} with "id=?" and ["7"] give "UPDATE t SET name=? WHERE id=?" bound "x", "7".
        return change(sql, arrayOf(*map.values.toTypedArray(), *whereArgs.orEmpty()))
    }

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        change("DELETE FROM $table" + where(whereClause), arrayOf<Any?>(*whereArgs.orEmpty()))

    /**
     * A null or empty clause drops WHERE, so update and delete affect every row.
     */
    private fun where(clause: String?) = if (clause.isNullOrEmpty()) "" else " WHERE $clause"

    private fun change(sql: String, args: Array<Any?>): Int =
        onWriter { c -> c.prepareStatement(sql).use { bind(it, args); it.executeUpdate() } }

    fun compileStatement(sql: String): SQLiteStatement = SQLiteStatement(this, sql)

    /** Runs [block] on the writer connection, holding the writer lock. */
    fun <T> onWriter(block: (Connection) -> T): T = lock.withLock { block(writer) }

    /** Binds [args] to parameters 1..n; null binds SQL NULL. */
    fun bind(st: PreparedStatement, args: Array<Any?>) {
        // JDBC parameter indexes start at 1.
        args.forEachIndexed { i, v -> st.setObject(i + 1, v) }
    }

    companion object {
        private const val CONFLICT_NONE = 0
        const val CONFLICT_REPLACE = 5
        /**
         * Indexed by conflict code; 0 adds no clause and 5 adds " OR REPLACE".
         */
        private val CONFLICT_CLAUSES = arrayOf("", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE")
    }
}
