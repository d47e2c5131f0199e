/*
 * Exercises SQLiteOpenHelper and SQLiteDatabase on a DesktopContext rooted in a per-test temp
 * directory. The tests cover creation, an upgrade that fails and rolls back, a successful upgrade
 * that keeps existing rows, and a transaction that throws. Helper opens t.db at a chosen version
 * with an injected upgrade lambda, and count runs COUNT(*) queries with bound arguments.
 */
package com.ixtato.player.core

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixtato.player.desktop.DesktopContext
import java.io.File
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SQLiteDatabaseTest {
    @TempDir lateinit var root: File

    /**
     * An inner class so it can read the per-test root; every Helper opens the same t.db there, so
     * successive instances see a single file.
     */
    private inner class Helper(version: Int, val upgrade: (SQLiteDatabase) -> Unit = {}) :
        SQLiteOpenHelper(DesktopContext(root), "t.db", null, version) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT)")
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = upgrade(db)
    }

    /**
     * where is spliced into the SQL text while args are bound to ? placeholders; the default "1"
     * counts every row.
     */
    private fun SQLiteDatabase.count(where: String = "1", vararg args: String) =
        rawQuery("SELECT COUNT(*) FROM t WHERE $where", arrayOf(*args)).use { it.moveToFirst(); it.getInt(0) }

    private fun row(name: String) = ContentValues().apply { put("name", name) }

    @Test
    fun createsThenUpgradesKeepingRows() {
        Helper(1).run {
            val db = writableDatabase
            // The first row in a fresh table with an INTEGER PRIMARY KEY gets rowid 1, and insert
            // returns that id.
            assertEquals(1L, db.insert("t", null, row("a")))
            assertEquals(1, db.getVersion())
            close()
        }
        // A failing upgrade rolls back its schema change and leaves the version at 1.
        assertThrows(IllegalStateException::class.java) {
            // error() throws IllegalStateException, which must propagate out of writableDatabase
            // for assertThrows to pass.
            Helper(2) { it.execSQL("ALTER TABLE t ADD COLUMN extra TEXT"); error("boom") }.writableDatabase
        }
        // Opening again at version 2 runs the upgrade from 1 once more; the ALTER only succeeds
        // because the first attempt's column was rolled back.
        val db = Helper(2) { it.execSQL("ALTER TABLE t ADD COLUMN extra TEXT") }.writableDatabase
        assertEquals(2, db.getVersion())
        assertEquals(1, db.update("t", ContentValues().apply { put("extra", "x") }, "name=?", arrayOf("a")))
        db.rawQuery("SELECT name, extra FROM t", null).use {
            it.moveToFirst()
            assertEquals("a" to "x", it.getString(0) to it.getString(1))
        }
        db.close()
    }

    @Test
    fun transactionThatThrowsRollsBack() {
        val db = Helper(1).writableDatabase
        db.insert("t", null, row("kept"))
        var seenInside = -1
        var seenOutside = -1
        assertThrows(IllegalStateException::class.java) {
            db.beginTransaction()
            try {
                db.insert("t", null, row("lost"))
                db.delete("t", "name=?", arrayOf("kept"))
                seenInside = db.count("name=?", "lost")
                // The other thread reads outside the transaction and must not see the uncommitted
                // insert; join makes it finish before error() throws.
                thread { seenOutside = db.count("name=?", "lost") }.join()
                error("boom")
            } finally {
                // Reaching endTransaction without a success mark undoes both the insert and the
                // delete.
                db.endTransaction()
            }
        }
        assertEquals(1, seenInside)
        assertEquals(0, seenOutside)
        // Only the row from before the transaction is left, which shows that the delete was undone
        // as well as the insert.
        assertEquals(listOf("kept"), db.rawQuery("SELECT name FROM t", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        })
        db.close()
    }
}
