/*
 * Builds queue entries for tracks by querying TrackProvider through the content resolver.
 * makeEntry reads the track row for a song id, then looks up album art only when that row has an
 * album id. Track URIs are formed by appending the id to TRACKS_URI. The album and track positions
 * stay mutable after construction.
 */
package com.wellerio.android.jukebox.playback

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import com.wellerio.android.jukebox.content.SQL
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.SharedColumns

class QEntry(
        val trackId: Long,
        val redirectUri: String?,
        val title: String,
        val artist: String?,
        val album: String?,
        val albumId: Long?,
        val albumArtUri: String?,
        var albumIndex: Int?,
        var trackIndex: Int?) {

    /**
     * Recomputed from trackId on each access rather than stored.
     */
    val trackUri: Uri
        get() = Factory.getTrackUri(trackId)

    companion object Factory {
        val MISSING_TITLE = "Missing Title"

        private fun getAlbumArtUri(context: Context, albumId: Long): String? {
            // Returns the first row's album_art column, or null when the album has no row; use
            // closes the cursor on both paths.
            context.contentResolver.query(ContentUris.withAppendedId(TrackProvider.ALBUMS_URI, albumId),
                    arrayOf("album_art"), null, null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(0)
                }
            }
            return null
        }

        fun makeEntry(context: Context, albumIndex: Int?, trackIndex: Int?, songId: Long): QEntry {
            val trackUri = getTrackUri(songId)
            // A null projection requests every column, and the SQL helpers read them by name.
            context.contentResolver.query(trackUri, null, null, null, null).use { cursor ->
                with(SQL) {
                    if (cursor.moveToFirst()) {
                        val title = getString(cursor, "title")
                        val albumId = getLong(cursor, "album_id")
                        return QEntry(
                                songId,
                                getString(cursor, SharedColumns.URI),
                                title ?: MISSING_TITLE,
                                getString(cursor, "artist"),
                                getString(cursor, "album"),
                                albumId,
                                albumId?.let {
                                    // The extra query runs only when album_id is non-null;
                                    // otherwise the art URI stays null.
                                    getAlbumArtUri(context, it)
                                },
                                albumIndex,
                                trackIndex)
                    }
                }
            }

            // Reached when the track query returns no rows, so an unknown id raises an error
            // instead of giving null.
            throw IllegalArgumentException("Invalid trackUri: $trackUri")
        }

        fun getTrackUri(songId: Long): Uri = ContentUris.withAppendedId(TrackProvider.TRACKS_URI, songId)
    }
}
