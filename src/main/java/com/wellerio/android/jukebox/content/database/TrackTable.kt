/*
 * Completes one track's values and writes them to the Tracks table, resolving the track's album
 * through AlbumTable first.
 */
package com.wellerio.android.jukebox.content.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

import com.wellerio.android.jukebox.content.SQL

object TrackTable : SharedColumns {
    val NAME = "Tracks"

    val SCHEMA = LinkedHashMap<String, String>().apply {
        put(BaseColumns._ID, "INTEGER PRIMARY KEY")
        put(SharedColumns.URI, "STRING")
        put("title", "STRING")
        put("artist", "STRING")
        put("album", "STRING")
        put("album_id", "INTEGER")
        put("year", "INTEGER")
        put("album_art", "STRING") // optional -- may be null
    }

    /**
     * Mutates the caller's ContentValues in place and returns that same object, now carrying uri
     * and album_id; the inserted row id is not returned.
     */
    fun insert(db: SQLiteDatabase, uri: String, contentValues: ContentValues, directoryName: String): ContentValues {
        // The album artist falls back to the track artist, and with neither present requireNotNull
        // throws IllegalArgumentException. The key is then removed because Tracks has no such
        // column.
        val albumArtist = requireNotNull(contentValues.getAsString("albumArtist") ?: contentValues.getAsString("artist"))
        contentValues.remove("albumArtist")
        var albumTitle = contentValues.getAsString("album")
        // Example: a track with no album tag in directory Live is stored with album Live and filed
        // under that album.
        if (albumTitle == null) {
            albumTitle = directoryName
            contentValues.put("album", albumTitle)
        }
        val trackYear = contentValues.getAsInteger("year")
        val albumId = AlbumTable.findOrInsertAlbum(db, albumArtist, albumTitle, trackYear)

        contentValues.put(SharedColumns.URI, uri)
        contentValues.put("album_id", albumId)

        SQL.loggedInsert("TrackTable", db, TrackTable.NAME, null, contentValues)

        return contentValues
    }
}
