/*
 * Maps an album title and artist pair to a row id in the Albums table, creating the row the first
 * time the pair is seen and otherwise widening its stored year range. findOrInsertAlbum tries find
 * first and falls back to insert, so a lookup that carries a new year can update the row it
 * returns.
 */
package com.wellerio.android.jukebox.content.database

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

import com.wellerio.android.jukebox.content.SQL

object AlbumTable : SharedColumns {
    val NAME = "Albums"

    /**
     * Column name to SQL type, handed to SQL.createTable; LinkedHashMap keeps the columns in the
     * order listed here.
     */
    val SCHEMA = LinkedHashMap<String, String>().apply {
        put(BaseColumns._ID, "INTEGER PRIMARY KEY")
        put("album", "STRING")
        put("artist", "INTEGER")
        put("album_art", "STRING")
        put("minyear", "INTEGER")
        put("maxyear", "INTEGER")
    }

    private fun find(db: SQLiteDatabase, albumArtist: String, albumTitle: String, year: Int?): Long? {
        db.query(
                NAME, null,
                DatabaseUtils.concatenateWhere("album=?", "artist=?"),
                arrayOf(albumTitle, albumArtist),
                null, null, null).use { album ->
            if (album != null && album.moveToFirst()) {
                val albumId = SQL.getLong(album, BaseColumns._ID)
                // A null year leaves the range untouched. Example: with a stored range of
                // 1998..2001, year 1995 puts only minyear=1995, while year 2000 puts nothing, so
                // no update is issued.
                if (albumId != null && year != null) {
                    // widen the album's year range to include this year
                    val up = ContentValues()
                    val miny = SQL.getInt(album, "minyear")
                    val maxy = SQL.getInt(album, "maxyear")
                    if (miny == null || year < miny) up.put("minyear", year)
                    if (maxy == null || year > maxy) up.put("maxyear", year)
                    if (up.size() > 0) {
                        db.update(NAME, up, "${BaseColumns._ID}=$albumId", null)
                    }
                }
                return albumId
            }
        }
        return null
    }

    private fun insert(db: SQLiteDatabase, albumArtist: String, albumTitle: String, year: Int?): Long {
        val albumValues = ContentValues().apply {
            put("album", albumTitle)
            put("artist", albumArtist)
            // A new album starts with a one-year range, or with both ends null when the track has
            // no year.
            put("minyear", year)
            put("maxyear", year)
        }
        return SQL.loggedInsert("AlbumTable", db, NAME, null, albumValues)
    }

    fun findOrInsertAlbum(db: SQLiteDatabase, albumArtist: String, albumTitle: String, year: Int?) = run {
        find(db, albumArtist, albumTitle, year) ?: insert(db, albumArtist, albumTitle, year)
    }
}
