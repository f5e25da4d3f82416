/*
 * Imports the user's saved Spotify albums into the album and track tables and reports progress as
 * it goes. createObservable emits pages of saved albums, marks Spotify as the data source on
 * subscription, and passes each album to processAlbum along with its share of the overall
 * progress. albumCount and trackCount persist across pages and calls, and albumCount also sets
 * where each album falls within pager.total.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.content.database.SharedColumns
import com.wellerio.android.jukebox.content.database.TrackTable
import com.wellerio.android.jukebox.spotify.SpotifyFactory

import io.reactivex.Observable

import kaaes.spotify.webapi.android.SpotifyService
import kaaes.spotify.webapi.android.models.Album
import kaaes.spotify.webapi.android.models.Pager
import kaaes.spotify.webapi.android.models.SavedAlbum

import timber.log.Timber

class SpotifyAlbumLoader(
        private val trackProvider: TrackProvider,
        private val spotifyService: SpotifyService) {

    /**
     * Opened at construction and used for every insert.
     */
    val database = trackProvider.databaseHelper.writableDatabase
    var albumCount = 0
    var trackCount = 0

    fun processAlbum(album: Album, p0: Float, p1: Float) {
        Timber.e("album: id: %s name: %s artists: %s",
                album.id,
                album.name,
                album.artists.map { it.name }.joinToString(","))

        val artistName = album.artists.map { it.name }.joinToString(",")
        // Only the first listed image is kept; the value is null if the album has no images.
        val albumArt = album.images.firstOrNull()?.url

        val values = ContentValues()
        values.put("album", album.name)
        values.put("artist", artistName)
        values.put("album_art", albumArt)

        Timber.d("Insert album: %s", values)

        // Row id of the new album, which is stored on each of its tracks as album_id.
        val id = database.insert(AlbumTable.NAME, null, values)

        albumCount += 1

        // Art progress is sent only when a URL exists, and it is placed at the album's starting
        // point p0.
        if (albumArt != null)
        LoaderHelpers.sendProgress(trackProvider.context, p0, albumArt)

        for ((index, track) in album.tracks.items.withIndex()) {
            Timber.e("Adding track: %s - %s", track.name, track.uri)

            val trackValues = ContentValues()

            trackValues.put(SharedColumns.URI, track.uri)
            trackValues.put("title", track.name)
            // Only the first credited artist is stored for each track, whereas the album row joins
            // all artist names with commas.
            trackValues.put("artist", track.artists.first().name)
            trackValues.put("album", album.name)
            trackValues.put("album_id", id)

            database.insert(TrackTable.NAME, null, trackValues)

            trackCount += 1

            // Moves progress through this album's range p0..p1 as each of its tracks is inserted.
            val p = LoaderHelpers.subProgress(p0, p1, index + 1, album.tracks.items.size)
            LoaderHelpers.sendProgress(trackProvider.context, p, albumCount, trackCount)
        }
    }

    fun createObservable(): Observable<Pager<SavedAlbum>> =
            SpotifyFactory.createObservable(spotifyService::getMySavedAlbums)
                    .doOnSubscribe { _ -> trackProvider.callProcessor.setDataSource(TrackProvider.DATA_SOURCE_SPOTIFY) }
                    .doOnNext { pager ->
                        for (item in pager.items) {
                            // albumCount is incremented inside processAlbum, so each item in turn
                            // gets the next slice out of pager.total; e.g. the fourth album saved
                            // overall uses positions 3 and 4.
                            val p0 = LoaderHelpers.subProgress(0f, 1f, albumCount, pager.total)
                            val p1 = LoaderHelpers.subProgress(0f, 1f, albumCount + 1, pager.total)
                            processAlbum(item.album, p0, p1)
                        }
                    }
}
