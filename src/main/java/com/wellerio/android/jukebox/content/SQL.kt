/*
 * Wraps SQLiteDatabase with helpers that build CREATE TABLE statements from a column-name-to-type
 * map, run statements and inserts with debug logging, and read typed values from a cursor by
 * column name. Every cursor reader goes through get, which returns null for a null cursor, an
 * unknown column or an SQL NULL rather than a default value.
 */
package com.wellerio.android.jukebox.content

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.common.base.Joiner
import timber.log.Timber

object SQL {
    fun createTableString(tableName: String, schema: Map<String, String>): String {
        val sql = StringBuilder()
        sql.append("CREATE TABLE ")
        sql.append(tableName)
        sql.append(" (")
        // Each entry becomes "name type", and entries are joined by commas in the map's iteration
        // order, so {_id: "INTEGER PRIMARY KEY", title: "TEXT"} gives CREATE TABLE t (_id INTEGER
        // PRIMARY KEY,title TEXT );
        Joiner.on(",").withKeyValueSeparator(" ").appendTo(sql, schema)
        sql.append(" );")
        return sql.toString()
    }

    fun createTable(db: SQLiteDatabase, tableName: String, schema: Map<String, String>) {
        loggedExec(db, createTableString(tableName, schema))
    }

    fun loggedExec(db: SQLiteDatabase, statement: String) {
        Timber.d("loggedExec: %s", statement)
        db.execSQL(statement)
    }

    fun loggedInsert(logTag: String, db: SQLiteDatabase, name: String,
                     nullColumnHack: String?, contentValues: ContentValues): Long {
        Timber.d("[$logTag] loggedInsert: %s: %s", name, contentValues)
        // insert returns the new row ID, or -1 on error, and that value is logged and passed back
        // unchanged.
        val res = db.insert(name, nullColumnHack, contentValues)
        Timber.d("result: %d", res)
        return res
    }

    fun <T : Any?> get(cursor: Cursor?, columnName: String, block: (Cursor, Int) -> T): T? {
        if (cursor != null) {
            val i = cursor.getColumnIndex(columnName)
            if (i >= 0 && !cursor.isNull(i)) {
                return block(cursor, i)
            }
        }
        return null
    }

    fun getString(cursor: Cursor?, columnName: String): String? {
        return get(cursor, columnName, Cursor::getString)
    }

    fun getInt(cursor: Cursor?, columnName: String): Int? {
        return get(cursor, columnName, Cursor::getInt)
    }

    fun getLong(cursor: Cursor?, columnName: String): Long? {
        return get(cursor, columnName, Cursor::getLong)
    }
}
