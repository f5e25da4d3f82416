/*
 * Imports a YouTube playlist into the local album and track tables as an RxJava source that emits
 * no values, only completion or an error. subscribe builds an authenticated YouTube client for the
 * app's selected account. It then requests the playlist page by page, up to 50 items each,
 * inserting one track row per item and broadcasting progress after each one. Paging stops when no
 * next page token comes back or the subscriber has disposed. Any exception goes to onError unless
 * the subscriber has already disposed.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.content.SQL
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.content.database.SharedColumns
import com.wellerio.android.jukebox.content.database.TrackTable
import com.wellerio.android.jukebox.accountName
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.youtube.YouTube

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import timber.log.Timber

@Suppress("unused")
class YouTubePlaylistLoader(private val trackProvider: TrackProvider, private val playlistId: String?) : ObservableOnSubscribe<Float> {

    override fun subscribe(emitter: ObservableEmitter<Float>) {
        try {
            // Marks the data source as YouTube before any network call.
            trackProvider.callProcessor.setDataSource(TrackProvider.DATA_SOURCE_YOUTUBE)

            // OAuth2 credential limited to read-only YouTube access, bound to the account name
            // stored for the app.
            val credential = GoogleAccountCredential.usingOAuth2(trackProvider.context, listOf("https://www.googleapis.com/auth/youtube.readonly"))
            credential.selectedAccountName = trackProvider.context.accountName

            val service = YouTube.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), credential)
                    .setApplicationName(trackProvider.context.getString(R.string.app_name))
                    .build()

            var trackCount = 0
            var nextPageToken: String? = null
            do {
                val request = service.playlistItems().list("snippet")
                        .setPlaylistId(playlistId)
                        .setMaxResults(50L)
                        .setPageToken(nextPageToken)
                val playlistItemListResponse = request.execute()
                nextPageToken = playlistItemListResponse.nextPageToken
                Timber.d("Playlist Response: %s", playlistItemListResponse)
                // This resets on every page. The first item's channel title finds or creates the
                // album row, and every item on that page is linked to that same album id.
                var albumId: Long? = null
                playlistItemListResponse.items.forEach {
                    if (albumId == null) {
                        albumId = AlbumTable.findOrInsertAlbum(database, it.snippet.channelTitle, it.snippet.channelTitle, null)
                    }
                    val art: String? = it.snippet?.thumbnails?.getDefault()?.url
                    val title = it.snippet.title
                    val artist = it.snippet.channelTitle
                    // Short video link built from the item's video id.
                    val uri = "https://youtu.be/${it.snippet.resourceId.videoId}"
                    val trackValues = ContentValues()
                    trackValues.put(SharedColumns.URI, uri)
                    trackValues.put("title", title)
                    if (art != null) {
                        trackValues.put("album_art", art)
                    }
                    trackValues.put("album", artist)
                    trackValues.put("album_id", albumId)
                    SQL.loggedInsert("YouTubePlaylistLoader", database, TrackTable.NAME, null, trackValues)
                    trackCount++
                    val progress = trackCount.toFloat() / playlistItemListResponse.pageInfo.totalResults
                    LoaderHelpers.sendProgress(trackProvider.context, progress, 1, trackCount)
                }
            } while (!TextUtils.isEmpty(nextPageToken) && !emitter.isDisposed)
            if (!emitter.isDisposed) {
                emitter.onComplete()
            }
        } catch (ex: Exception) {
            if (!emitter.isDisposed) {
                emitter.onError(ex)
            }
        }
    }

    /**
     * Initialized at construction, before subscribe can run.
     */
    val database: SQLiteDatabase = trackProvider.databaseHelper.writableDatabase
}
