/*
 * Opens a database file lazily and keeps one connection, bringing its schema to the requested
 * version on first open. Subclasses supply onCreate and onUpgrade; the synchronized get runs
 * onConfigure, then the version step inside one transaction, then onOpen, and caches the result
 * until close.
 */
package android.database.sqlite

import android.content.Context

abstract class SQLiteOpenHelper(
    private val context: Context,
    private val name: String,
    factory: Any?,
    private val version: Int
) {
    @Volatile
    private var db: SQLiteDatabase? = null

    open fun onConfigure(db: SQLiteDatabase) {}
    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    open fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("cannot downgrade database $name from $oldVersion to $newVersion")
    }
    open fun onOpen(db: SQLiteDatabase) {}

    val writableDatabase: SQLiteDatabase get() = get()
    val readableDatabase: SQLiteDatabase get() = get()

    val databaseName: String get() = name

    @Synchronized
    private fun get(): SQLiteDatabase {
        // Reuses the cached database only while it reports open; a closed one is replaced by a
        // fresh open.
        val current = db?.takeIf { it.isOpen }
        if (current != null) return current
        val dbFile = context.getDatabasePath(name)
        dbFile.parentFile?.mkdirs()
        val database = SQLiteDatabase(dbFile)
        onConfigure(database)
        val oldVersion = database.getVersion()
        // A stored version of 0 means a new file: for target 3, 0 runs onCreate, 2 runs
        // onUpgrade(2, 3), and 5 runs onDowngrade, which throws by default.
        if (oldVersion != version) {
            database.beginTransaction()
            try {
                if (oldVersion == 0) {
                    onCreate(database)
                } else if (oldVersion < version) {
                    onUpgrade(database, oldVersion, version)
                } else {
                    onDowngrade(database, oldVersion, version)
                }
                database.setVersion(version)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        onOpen(database)
        db = database
        return database
    }

    @Synchronized
    fun close() {
        (db)?.close()
        db = null
    }
}
