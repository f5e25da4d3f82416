/*
 * Shows a dialog that lists the user's Spotify playlists; tapping one asks the track content
 * provider to load that playlist by its id. The Spotify service is built lazily from the
 * activity's token. The adapter is one shared instance: the dialog displays it, and each resume
 * clears it and refills it on the main thread. Pausing disposes any fetch still in progress.
 */
package com.wellerio.android.jukebox.spotify

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor
import com.wellerio.android.jukebox.spotifyToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kaaes.spotify.webapi.android.SpotifyApi
import kaaes.spotify.webapi.android.SpotifyService
import kaaes.spotify.webapi.android.models.PlaylistSimple

import timber.log.Timber

class SpotifyPlaylistDialogFragment : DialogFragment() {
    inner class PlaylistWrapper(val playlist: PlaylistSimple) {
        override fun toString(): String {
            // Row label, e.g. a playlist "Road Trip" with total 12 reads "Road Trip [12 tracks]";
            // the count is the server's total, not a count of loaded tracks.
            return String.format("%s [%d tracks]", playlist.name, playlist.tracks.total)
        }
    }

    /**
     * Lazy, so the token is read at first use in onResume, when the activity is attached.
     */
    val spotifyService: SpotifyService by lazy {
        SpotifyApi()
                .setAccessToken(activity.spotifyToken)
                .service
    }
    /**
     * The same instance is handed to the builder and filled later by onResume, so rows added after
     * the dialog is created still appear in it.
     */
    val adapter: ArrayAdapter<PlaylistWrapper> by lazy {
        ArrayAdapter<PlaylistWrapper>(activity, android.R.layout.simple_list_item_1, ArrayList())
    }
    private var playlistRequest: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The clicked index selects the adapter row; only the playlist id is passed as the call
        // argument, extras are null, and the returned Bundle is ignored.
        return AlertDialog.Builder(activity)
                .setAdapter(adapter, { _, i ->
                    adapter.getItem(i).playlist.let { playlist ->
                        activity.contentResolver.call(
                                TrackProvider.CONTENT_URI,
                                TrackProviderCallProcessor.CALL_LOAD_SPOTIFY_PLAYLIST, playlist.id, null)
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    override fun onResume() {
        super.onResume()

        // The list is fetched on every resume, not once, so returning to the dialog shows the
        // current playlists. onPause drops a request that is still running.
        playlistRequest = SpotifyFactory.createObservable(spotifyService::getMyPlaylists)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ adapter.clear() })
                .subscribe({ pager ->
                    pager.items.forEach { adapter.add(PlaylistWrapper(it)) }
                }, { throwable ->
                    Timber.e(throwable, "Error getting playlists")
                    // If the throwable has no message, the Kotlin template prints "null" inside
                    // the parentheses.
                    Toast.makeText(activity, "Error getting playlists (${throwable.message})", Toast.LENGTH_LONG).show()
                })
    }

    override fun onPause() {
        // Stops the subscription so no adapter update or toast happens after pause; the value is
        // null if onResume never ran.
        playlistRequest?.dispose()
        super.onPause()
    }
}
