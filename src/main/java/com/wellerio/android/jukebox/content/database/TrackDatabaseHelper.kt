/*
 * Creates the Tracks and Albums tables for a new database and brings older databases up to
 * VERSION.
 */
package com.wellerio.android.jukebox.content.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.wellerio.android.jukebox.content.SQL

class TrackDatabaseHelper(context: Context, name: String)
    : SQLiteOpenHelper(context, name, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        SQL.createTable(db, TrackTable.NAME, TrackTable.SCHEMA)
        SQL.createTable(db, AlbumTable.NAME, AlbumTable.SCHEMA)
    }

    /**
     * Steps are cumulative and run in ascending order: a version 1 database gets the album_art
     * column and then the Queue drop, while a version 2 database gets only the drop.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            SQL.loggedExec(db, "ALTER TABLE ${TrackTable.NAME} ADD COLUMN album_art STRING")
        }
        if (oldVersion < 3) {
            SQL.loggedExec(db, "DROP TABLE IF EXISTS Queue")
        }
    }

    companion object {
        val VERSION = 3
    }
}
