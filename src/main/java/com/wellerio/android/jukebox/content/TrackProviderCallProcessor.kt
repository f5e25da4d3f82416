/*
 * Turns provider call method names into track-loading jobs from a playlist, a local or SMB folder,
 * YouTube or Spotify, or switches back to the media database. processCall hands each name to a
 * loader method, and every loader goes through load, which wipes the album and track tables and
 * cached art before the loader fills them again. One SerialDisposable and one SingleScheduler are
 * shared by all loads, so starting, switching or cancelling a load disposes whatever was running.
 * The context's isLoading flag is kept in step with the active load.
 */
package com.wellerio.android.jukebox.content

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.wellerio.android.jukebox.getSmbAuth
import com.wellerio.android.jukebox.spotifyToken
import com.wellerio.android.jukebox.dataSource
import com.wellerio.android.jukebox.isLoading
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.content.database.TrackTable
import com.wellerio.android.jukebox.content.loader.FileLoader
import com.wellerio.android.jukebox.content.loader.PlaylistLoader
import com.wellerio.android.jukebox.content.loader.SmbFileLoader
import com.wellerio.android.jukebox.content.loader.SpotifyAlbumLoader
import com.wellerio.android.jukebox.content.loader.SpotifyPlaylistLoader
import com.wellerio.android.jukebox.content.loader.YouTubePlaylistLoader

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.SerialDisposable
import io.reactivex.internal.schedulers.SingleScheduler

import java.io.File

import jcifs.smb.SmbFile

import kaaes.spotify.webapi.android.SpotifyApi
import kaaes.spotify.webapi.android.SpotifyService

import timber.log.Timber

class TrackProviderCallProcessor {
    /**
     * Method names accepted by processCall; any other name is ignored.
     */
    companion object {
        val CALL_LOAD_PLAYLIST = "loadPlaylist"
        val CALL_LOAD_MEDIA_DATABASE = "loadMediaDatabase"
        val CALL_LOAD_FOLDER = "loadFolder"
        val CALL_LOAD_SMB_FOLDER = "loadSmbFolder"
        val CALL_LOAD_YOUTUBE_PLAYLIST = "loadYouTubePlaylist"
        val CALL_LOAD_SPOTIFY_ALBUMS = "loadSpotifyAlbums"
        val CALL_LOAD_SPOTIFY_PLAYLIST = "loadSpotifyPlaylist"
        val CALL_CANCEL_LOAD = "cancelLoad"
    }

    val trackProvider: TrackProvider

    val loaderScheduler = SingleScheduler()
    val loaderDisposable = SerialDisposable()

    val context: Context
        get() = trackProvider.context

    /**
     * A new SpotifyApi is built on every read, so each Spotify load uses the token stored in the
     * context at the moment it starts.
     */
    val spotifyService: SpotifyService
        get() = SpotifyApi()
                .setAccessToken(context.spotifyToken)
                .service

    constructor(trackProvider: TrackProvider) {
        this.trackProvider = trackProvider
    }

    /**
     * Always returns null: the work is started asynchronously through load, so callers get no
     * result. A Spotify playlist call without arg returns early and starts nothing.
     */
    fun processCall(method: String, arg: String?, extras: Bundle?): Bundle? {
        Timber.d("Call: %s arg: %s", method, arg)

        if (method == CALL_LOAD_PLAYLIST) {
            loadPlaylist(extras)
        } else if (method == CALL_LOAD_MEDIA_DATABASE) {
            loadMediaDatabase()
        } else if (method == CALL_LOAD_FOLDER) {
            loadFolder(arg)
        } else if (method == CALL_LOAD_SMB_FOLDER) {
            loadSmbFolder(arg)
        } else if (method == CALL_LOAD_YOUTUBE_PLAYLIST) {
            loadYouTube(arg)
        } else if (method == CALL_LOAD_SPOTIFY_ALBUMS) {
            loadSpotifyAlbums()
        } else if (method == CALL_LOAD_SPOTIFY_PLAYLIST) {
            loadSpotifyPlaylist(arg ?: return null)
        } else if (method == CALL_CANCEL_LOAD) {
            cancelLoad()
        }
        return null
    }

    private fun loadPlaylist(extras: Bundle?) {
        // Without extras no load starts and the current one keeps running. A missing "_id" reads
        // as 0 from Bundle.getLong.
        val extras = extras ?: return
        val playlistId = extras.getLong("_id")
        val playlistName = extras.getString("name")

        Timber.d("Load playlist: %s [%d]", playlistName, playlistId)
        load(PlaylistLoader(trackProvider, playlistId))
    }

    /**
     * Switching to the external source stops any running loader by replacing it with an already
     * completed subscription, but it does not clear the tables.
     */
    fun loadMediaDatabase() {
        setDataSource(TrackProvider.DATA_SOURCE_EXTERNAL)
        loaderDisposable.set(Observable.empty<Any>().subscribe())
        context.isLoading = false
    }

    fun loadYouTube(arg: String?) {
        load(YouTubePlaylistLoader(trackProvider, arg))
    }

    fun loadSpotifyAlbums() {
        load(SpotifyAlbumLoader(trackProvider, spotifyService).createObservable())
    }

    fun loadSpotifyPlaylist(playlistId: String) {
        load(SpotifyPlaylistLoader(trackProvider, spotifyService, playlistId).createObservable())
    }

    /**
     * Each new load replaces the previous one: SerialDisposable.set disposes the old subscription,
     * so at most one loader runs at a time. Loaders are subscribed on a SingleScheduler, so their
     * work runs one after another on one thread, and the database is cleared on that thread once
     * the previous loader has returned.
     */
    fun load(observable: Observable<*>) {
        // clearDatabase sits before subscribeOn, so it runs on the loader thread, while isLoading
        // is set on the caller's thread. doOnTerminate fires on completion or error but not on
        // dispose, which is why cancelLoad and loadMediaDatabase reset isLoading themselves.
        // ignoreElements discards emitted items, so only completion or an error is logged.
        loaderDisposable.set(observable.doOnSubscribe { clearDatabase() }
                .subscribeOn(loaderScheduler)
                .doOnSubscribe { context.isLoading = true }
                .doOnTerminate { context.isLoading = false }
                .ignoreElements()
                .subscribe({ Timber.d("Load Complete") }, { Timber.e(it, "Loader exception") }))
    }

    fun load(onSubscribe: ObservableOnSubscribe<*>) {
        load(Observable.create(onSubscribe))
    }

    fun loadFolder(path: String?) {
        // The File is built through a factory handed to FileLoader, so it is created when the
        // loader invokes the factory rather than here.
        load(FileLoader(trackProvider, { File(path) }))
    }

    fun loadSmbFolder(path: String?) {
        // Credentials from getSmbAuth are read when the factory is invoked, not when the call
        // arrives.
        load(SmbFileLoader(trackProvider, { SmbFile(path, context.getSmbAuth()) }))
    }

    fun cancelLoad() {
        // Setting an empty, already completed subscription disposes the current loader. isLoading
        // is reset here because disposal skips doOnTerminate.
        loaderDisposable.set(Observable.empty<Any>().subscribe())
        context.isLoading = false
    }

    fun getArtCache(): File {
        // getDir returns the app-private "art" directory, creating it if needed; clearDatabase
        // empties it.
        return context.getDir("art", Context.MODE_PRIVATE)
    }

    fun setDataSource(dataSource: Int) {
        context.dataSource = dataSource

        // Notifying both URIs makes content observers requery against the new data source.
        context.contentResolver.notifyChange(TrackProvider.ALBUMS_URI, null)
        context.contentResolver.notifyChange(TrackProvider.TRACKS_URI, null)
    }

    fun clearDatabase() {
        // The broadcast goes out before any art file or table row is deleted.
        context.sendBroadcast(Intent("com.wellerio.android.jukebox.action.DATABASE_CLEARED"))

        // Only plain files are removed; subdirectories stay, and a failed delete is logged and
        // skipped.
        val files = getArtCache().listFiles().filter { it.isFile }
        for (file in files) {
            if (file.delete()) {
                Timber.d("Deleted Cached Art: %s", file.path)
            } else {
                Timber.d("Delete Failed: %s", file.path)
            }
        }

        val db = trackProvider.databaseHelper.writableDatabase

        // A null where clause deletes every row, so albums and tracks are both emptied and the
        // next loader starts from empty tables.
        db.delete(AlbumTable.NAME, null, null)
        db.delete(TrackTable.NAME, null, null)
    }
}
