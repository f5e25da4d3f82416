// Stand-in for the YouTube Android Player API, which no registry here serves: a player that
// shows no video, only the id of the one it holds, and reports to its listeners as a player would.
package com.google.android.youtube.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

interface YouTubePlayer {
    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
    }

    interface PlayerStateChangeListener {
        fun onLoading()
        fun onLoaded(videoId: String)
        fun onAdStarted()
        fun onVideoStarted()
        fun onVideoEnded()
        fun onError(reason: ErrorReason)
    }

    interface PlaybackEventListener {
        fun onPlaying()
        fun onPaused()
        fun onStopped()
        fun onBuffering(isBuffering: Boolean)
        fun onSeekTo(newPositionMillis: Int)
    }

    enum class ErrorReason { NOT_PLAYABLE, UNKNOWN }

    enum class PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    fun loadVideo(videoId: String)
    fun play()
    fun pause()
    fun isPlaying(): Boolean
    fun release()
    fun setPlaybackEventListener(listener: PlaybackEventListener)
    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener)
    fun setShowFullscreenButton(show: Boolean)
    fun setPlayerStyle(style: PlayerStyle)
}

enum class YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING;

    fun isUserRecoverableError() = this == SERVICE_MISSING

    fun getErrorDialog(activity: Activity, requestCode: Int): Dialog =
            AlertDialog.Builder(activity).setMessage(name).create()
}

class YouTubePlayerFragment : Fragment(), YouTubePlayer.Provider {
    companion object {
        @JvmStatic
        fun newInstance() = YouTubePlayerFragment()
    }

    private var listener: YouTubePlayer.OnInitializedListener? = null
    private lateinit var screen: TextView

    /**
     * The developer key is ignored in this stub, unlike the real fragment, which uses it to start
     * the player.
     */
    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        screen = TextView(activity).apply { gravity = Gravity.CENTER }
        return screen
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Success is always reported here, unlike the real fragment, which reports failure when
        // the YouTube service is missing.
        listener?.onInitializationSuccess(this, Player(), false)
    }

    inner class Player : YouTubePlayer {
        private var playing = false
        private var released = false
        private var stateListener: YouTubePlayer.PlayerStateChangeListener? = null
        private var eventListener: YouTubePlayer.PlaybackEventListener? = null

        /**
         * No video plays here, and the view shows only the id.
         */
        override fun loadVideo(videoId: String) {
            check(!released) { "This YouTubePlayer has been released" }
            screen.text = videoId
            stateListener?.onLoading()
            stateListener?.onLoaded(videoId)
            play()
            stateListener?.onVideoStarted()
        }

        override fun play() {
            check(!released) { "This YouTubePlayer has been released" }
            playing = true
            eventListener?.onPlaying()
        }

        override fun pause() {
            check(!released) { "This YouTubePlayer has been released" }
            playing = false
            eventListener?.onPaused()
        }

        override fun isPlaying() = playing

        override fun release() {
            playing = false
            released = true
        }

        override fun setPlaybackEventListener(listener: YouTubePlayer.PlaybackEventListener) {
            eventListener = listener
        }

        override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener) {
            stateListener = listener
        }

        /**
         * Does nothing here, unlike the real player, which shows or hides its fullscreen button.
         */
        override fun setShowFullscreenButton(show: Boolean) {}

        /**
         * Ignored here, while the real player changes its controls to match the style.
         */
        override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle) {}
    }
}
