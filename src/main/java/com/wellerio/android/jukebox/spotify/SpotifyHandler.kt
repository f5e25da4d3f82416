/*
 * Requests a Spotify access token through the SDK's login activity and stores the token and its
 * expiry on the activity when it arrives. The request code passed to login comes back in
 * onActivityResult and picks what follows: loading the saved albums through TrackProvider, opening
 * the playlist dialog, or nothing for any other code.
 */
package com.wellerio.android.jukebox.spotify

import android.content.Intent
import android.widget.Toast
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor
import com.wellerio.android.jukebox.spotifyExpiration
import com.wellerio.android.jukebox.spotifyToken
import com.spotify.sdk.android.authentication.AuthenticationClient
import com.spotify.sdk.android.authentication.AuthenticationRequest
import com.spotify.sdk.android.authentication.AuthenticationResponse
import java.util.concurrent.TimeUnit

/**
 * Signs in to Spotify for an access token. The request code says what follows a token: the saved
 * albums load, the playlist dialog, or nothing more for a renewal at start.
 */
class SpotifyHandler(val activity: JukeboxActivity) {
    companion object {
        const val CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID"
        const val REDIRECT_URI = "jukebox-spotify-login://callback"
    }

    /**
     * The scopes cover the saved library, private playlists and playback, and the result returns
     * to the activity under requestCode.
     */
    fun login(requestCode: Int) {
        val request = AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI)
                .setScopes(arrayOf("user-library-read", "playlist-read-private", "streaming"))
                .build()
        AuthenticationClient.openLoginActivity(activity, requestCode, request)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val response = AuthenticationClient.getResponse(resultCode, data)
        // Any response type other than TOKEN, a cancel included, ends here with a toast, which
        // reads "cancelled" when there is no error text.
        if (response.type != AuthenticationResponse.Type.TOKEN) {
            Toast.makeText(activity, "Spotify login failed: ${response.error ?: "cancelled"}", Toast.LENGTH_LONG).show()
            return
        }
        activity.spotifyToken = response.accessToken
        // Stored in epoch milliseconds, as JukeboxActivity.onCreate compares it.
        activity.spotifyExpiration = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(response.expiresIn.toLong())
        // Any other request code only refreshes the stored token and expiry.
        when (requestCode) {
            JukeboxActivity.RC_SPOTIFY_LOGIN_ALBUMS -> activity.contentResolver.call(TrackProvider.CONTENT_URI,
                    TrackProviderCallProcessor.CALL_LOAD_SPOTIFY_ALBUMS, null, null)
            JukeboxActivity.RC_SPOTIFY_LOGIN_PLAYLISTS -> SpotifyPlaylistDialogFragment().show(activity.fragmentManager, null)
        }
    }
}
