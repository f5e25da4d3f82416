/*
 * Copies the members of one MediaStore playlist into the local track table, adding each member's
 * album row first when it is missing locally. subscribe queries the playlist members. For each row
 * it calls insertAlbumIfNeeded, then inserts a track row keyed by the MediaStore audio id, with a
 * content URI built from that id. The loop stops early when the subscriber disposes, and
 * onComplete follows a pass that was not disposed; no progress values are emitted. Exceptions from
 * the queries, checks or inserts are not caught in this class.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentUris
import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.provider.MediaStore

import com.wellerio.android.jukebox.content.SQL
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.content.database.SharedColumns
import com.wellerio.android.jukebox.content.database.TrackTable

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class PlaylistLoader(
        private val trackProvider: TrackProvider,
        private val playlistId: Long
) : ObservableOnSubscribe<Float> {
    /**
     * One writable handle serves both the album and the track inserts.
     */
    val database: SQLiteDatabase = trackProvider.databaseHelper.writableDatabase


    /**
     * True when the local album table has at least one row with this _id.
     */
    private fun albumExists(db: SQLiteDatabase, albumId: Long): Boolean {
        db.query(AlbumTable.NAME,
                null,
                "_id=" + albumId,
                null,
                null,
                null,
                null).use { c ->
            return c != null && c.count > 0
        }

    }

    // Copies the album row from the MediaStore into the local album table.
    private fun insertAlbumIfNeeded(db: SQLiteDatabase, albumId: Long) {
        // Runs before the track insert, so the album that a track's album_id refers to is already
        // in the local table.
        if (!albumExists(db, albumId)) {
            val context = trackProvider.context
            val contentResolver = context.contentResolver

            val contentUri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId)
            // The projection uses the local album table's column names, so
            // cursorRowToContentValues maps the MediaStore row straight onto local columns; each
            // schema key must therefore also be a MediaStore album column.
            val projection = AlbumTable.SCHEMA.keys.toTypedArray()

            contentResolver.query(
                    contentUri,
                    projection,
                    null,
                    null,
                    null).use { cursor ->
                check(cursor != null)
                // A MediaStore album that returns no row fails this check with
                // IllegalStateException, which aborts the whole load.
                check(cursor.moveToFirst())

                val contentValues = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues)

                SQL.loggedInsert("PlaylistLoader", db, AlbumTable.NAME, null, contentValues)
            }

        }

    }

    override fun subscribe(e: ObservableEmitter<Float>) {
        trackProvider.callProcessor.setDataSource(TrackProvider.DATA_SOURCE_INTERNAL)

        val context = trackProvider.context
        val contentResolver = context.contentResolver

        contentResolver.query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                arrayOf(
                        MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID),
                null,
                null,
                null
        ).use { cursor ->
            while (cursor.moveToNext() && !e.isDisposed) {
                // Indexes follow the projection order: 0 audio id, 1 title, 2 artist, 3 album, 4
                // album id.
                val audioId = cursor.getLong(0)
                val title = cursor.getString(1)
                val artist = cursor.getString(2)
                val album = cursor.getString(3)
                val albumId = cursor.getLong(4)


                val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)

                insertAlbumIfNeeded(database, albumId)

                val contentValues = ContentValues()

                // Reusing the MediaStore audio id as _id ties the local row to its MediaStore
                // entry; a playlist that lists the same track twice attempts a second insert with
                // the same _id.
                contentValues.put("_id", audioId)
                contentValues.put(SharedColumns.URI, audioUri.toString())
                contentValues.put("title", title)
                contentValues.put("album_id", albumId)

                contentValues.put("artist", artist)
                contentValues.put("album", album)


                SQL.loggedInsert("PlaylistLoader", database, TrackTable.NAME, null, contentValues)
            }

            // If the loop ended because of disposal, no terminal event is sent.
            if (!e.isDisposed) {
                e.onComplete()
            }
        }


    }
}
