/*
 * Imports the tracks of one Spotify playlist into the local album and track tables and reports
 * progress as it goes. createObservable() resolves the current user when subscribed, pages through
 * the playlist, and hands each item to processTrack. processTrack inserts an album row the first
 * time an album id appears, then inserts a track row linked to it. albumMap, albumCount and
 * trackCount live on the instance, so they carry across pages and across repeated subscriptions.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.content.database.SharedColumns
import com.wellerio.android.jukebox.content.database.TrackTable
import com.wellerio.android.jukebox.spotify.SpotifyFactory

import io.reactivex.Observable

import kaaes.spotify.webapi.android.SpotifyService
import kaaes.spotify.webapi.android.models.ArtistSimple
import kaaes.spotify.webapi.android.models.Pager
import kaaes.spotify.webapi.android.models.PlaylistTrack
import kaaes.spotify.webapi.android.models.Track

import timber.log.Timber

class SpotifyPlaylistLoader(
        private val trackProvider: TrackProvider,
        private val spotifyService: SpotifyService,
        private val playlistId: String) {

    val database: SQLiteDatabase = trackProvider.databaseHelper.writableDatabase
    /**
     * Maps Spotify album id to local row id, so each album is inserted only once per loader.
     */
    val albumMap: LinkedHashMap<String, Long> = LinkedHashMap()

    fun insertAlbum(albumId: String, albumName: String, artistName: String, albumArt: String?): Long {
        val albumValues = ContentValues()
        albumValues.put("album", albumName)
        albumValues.put("artist", artistName)
        albumValues.put("album_art", albumArt)
        Timber.d("Insert album: %s", albumValues)
        // insert returns the new row id, or -1 on failure, and albumMap caches that value as
        // returned.
        val id = database.insert(AlbumTable.NAME, null, albumValues)
        albumCount++
        albumMap[albumId] = id
        return id
    }

    var albumCount: Int = 0
    var trackCount: Int = 0

    fun processTrack(track: Track, progressF0: Float, progressF1: Float) {
        val albumId: String = track.album.id
        val albumName: String = track.album.name
        // The album row gets every artist joined with commas, e.g. "A,B", while the track row
        // below stores only the first artist.
        val artistName: String = track.artists.map { artist: ArtistSimple -> artist.name }.joinToString(",")
        val url: String? = track.album.images.firstOrNull()?.url
        val albumDatabaseId: Long
        if (albumMap[albumId] != null) {
            albumDatabaseId = albumMap[albumId]!!
        } else {
            albumDatabaseId = insertAlbum(albumId, albumName, artistName, url)
            // Album art progress is sent only for a newly inserted album that has an image, using
            // the first image listed.
            if (url != null) {
                LoaderHelpers.sendProgress(trackProvider.context, progressF0, url)
            }
        }

        val trackValues = ContentValues()
        trackValues.put(SharedColumns.URI, track.uri)
        trackValues.put("title", track.name)
        // first() throws if the track lists no artists.
        trackValues.put("artist", track.artists.first().name)
        trackValues.put("album", albumName)
        trackValues.put("album_id", albumDatabaseId)
        database.insert(TrackTable.NAME, null, trackValues)
        trackCount++

        LoaderHelpers.sendProgress(trackProvider.context, progressF1, albumCount, trackCount)
    }

    private fun createObservable(userId: String): Observable<Pager<PlaylistTrack>> {
        return SpotifyFactory.createObservable {
            spotifyService.getPlaylistTracks(userId, playlistId, it)
        }
                .doOnSubscribe {
                    trackProvider.callProcessor.setDataSource(TrackProvider.DATA_SOURCE_SPOTIFY)
                }
                .doOnNext { pager ->
                    pager.items.forEach {
                        // progressF0 uses the count before this track and progressF1 the count
                        // after it. For example, with 200 total and 10 already done, they use 10
                        // and 11 of 200.
                        val progressF0 = LoaderHelpers.subProgress(0f, 1f, trackCount, pager.total)
                        val progressF1 = LoaderHelpers.subProgress(0f, 1f, trackCount + 1, pager.total)
                        processTrack(it.track, progressF0, progressF1)
                    }
                }
    }

    fun createObservable(): Observable<Pager<PlaylistTrack>> {
        // defer runs the lambda on each subscription, so the user id lookup happens then rather
        // than when the observable is built.
        return Observable.defer {
            createObservable(spotifyService.me.id)
        }
    }
}
