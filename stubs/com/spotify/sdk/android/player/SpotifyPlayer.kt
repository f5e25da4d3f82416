// Stand-in for the Spotify Android SDK player, which no registry here serves: a player that plays
// nothing. It initializes and logs in with the token of its Config, and keeps the playing state
// that playUri, pause and resume set, reporting them to its callbacks as the SDK would.
package com.spotify.sdk.android.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

class Config(val context: Context, val oauthToken: String?, val clientId: String)

enum class Connectivity {
    OFFLINE, WIRELESS, MOBILE;

    companion object {
        fun fromNetworkType(type: Int) = if (type == ConnectivityManager.TYPE_MOBILE) MOBILE else WIRELESS
    }
}

enum class Error { kSpErrorFailed, kSpErrorNeedsPremium, kSpErrorApplicationBanned }

enum class PlayerEvent { kSpPlaybackNotifyPlay, kSpPlaybackNotifyPause, kSpPlaybackNotifyNext, kSpPlaybackNotifyAudioDeliveryDone }

interface ConnectionStateCallback {
    fun onLoggedIn()
    fun onLoggedOut()
    fun onLoginFailed(error: Error?)
    fun onTemporaryError()
    fun onConnectionMessage(message: String?)
}

interface Player {
    interface NotificationCallback {
        fun onPlaybackEvent(playerEvent: PlayerEvent?)
        fun onPlaybackError(error: Error?)
    }

    interface OperationCallback {
        fun onSuccess()
        fun onError(error: Error?)
    }
}

class PlaybackState(val isPlaying: Boolean, val uri: String?)

class SpotifyPlayer internal constructor(private val config: Config) : Player {
    interface InitializationObserver {
        fun onInitialized(spotifyPlayer: SpotifyPlayer)
        fun onError(throwable: Throwable)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val notificationCallbacks = ArrayList<Player.NotificationCallback>()
    private val connectionCallbacks = ArrayList<ConnectionStateCallback>()
    private var loggedIn = false
    var playbackState = PlaybackState(false, null)
        private set

    fun addNotificationCallback(callback: Player.NotificationCallback) = notificationCallbacks.add(callback)
    fun removeNotificationCallback(callback: Player.NotificationCallback) = notificationCallbacks.remove(callback)
    fun addConnectionStateCallback(callback: ConnectionStateCallback) = connectionCallbacks.add(callback)
    fun removeConnectionStateCallback(callback: ConnectionStateCallback) = connectionCallbacks.remove(callback)

    /**
     * Always succeeds at once and ignores connectivity, while the real player uses it to set its
     * network state.
     */
    fun setConnectivityStatus(callback: Player.OperationCallback, connectivity: Connectivity) = callback.onSuccess()

    /** Logs in later on the main thread, as the SDK does; no token fails the login. */
    fun login(token: String?) {
        handler.post {
            loggedIn = token != null
            connectionCallbacks.toList().forEach { if (loggedIn) it.onLoggedIn() else it.onLoginFailed(Error.kSpErrorFailed) }
        }
    }

    /**
     * Plays no audio and ignores index and positionMs, which the real player uses to pick the
     * track and start position.
     */
    fun playUri(callback: Player.OperationCallback, uri: String?, index: Int, positionMs: Int) {
        if (!loggedIn || uri == null) return callback.onError(Error.kSpErrorFailed)
        setState(PlaybackState(true, uri), PlayerEvent.kSpPlaybackNotifyPlay, callback)
    }

    fun pause(callback: Player.OperationCallback) =
            setState(PlaybackState(false, playbackState.uri), PlayerEvent.kSpPlaybackNotifyPause, callback)

    fun resume(callback: Player.OperationCallback) {
        if (playbackState.uri == null) return callback.onError(Error.kSpErrorFailed)
        setState(PlaybackState(true, playbackState.uri), PlayerEvent.kSpPlaybackNotifyPlay, callback)
    }

    private fun setState(state: PlaybackState, event: PlayerEvent, callback: Player.OperationCallback) {
        playbackState = state
        callback.onSuccess()
        notificationCallbacks.toList().forEach { it.onPlaybackEvent(event) }
    }

    internal fun start(observer: InitializationObserver) {
        // Initialization never fails here, unlike the real player, which can report onError.
        handler.post { observer.onInitialized(this) }
        login(config.oauthToken)
    }
}

object Spotify {
    private val players = HashMap<Any, SpotifyPlayer>()

    fun getPlayer(config: Config, owner: Any, observer: SpotifyPlayer.InitializationObserver): SpotifyPlayer =
            SpotifyPlayer(config).also {
                players[owner] = it
                it.start(observer)
            }

    fun destroyPlayer(owner: Any) {
        players.remove(owner)
    }
}
