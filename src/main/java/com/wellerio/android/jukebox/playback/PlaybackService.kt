/*
 * Runs a bound, sticky Android service that keeps a queue of QEntry tracks and plays its head
 * through MediaPlayer or the Spotify SDK player, or asks the app to play a YouTube video,
 * depending on dataSource. The head of playbackQueue is the now-playing entry; dequeueItem moves
 * it onto a go-back stack and playNext starts the new head. MediaPlayer completion, Spotify
 * next/delivery-done events and playback failures all go through that pair. Each queue change
 * broadcasts QUEUE_CHANGED and rewrites a private file, which is read back when a client binds
 * while the queue is empty. The count of bound clients decides whether an ongoing notification is
 * shown and whether an idle service stops itself after a delay.
 */
package com.wellerio.android.jukebox.playback

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.BaseColumns
import android.widget.Toast

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.dataSource
import com.wellerio.android.jukebox.spotifyToken
import com.wellerio.android.jukebox.http.StreamOverHttp
import com.wellerio.android.jukebox.isRandomizeEnabled
import com.wellerio.android.jukebox.spotify.SpotifyHandler
import com.spotify.sdk.android.player.Config
import com.spotify.sdk.android.player.ConnectionStateCallback
import com.spotify.sdk.android.player.Connectivity
import com.spotify.sdk.android.player.Error
import com.spotify.sdk.android.player.Player
import com.spotify.sdk.android.player.PlayerEvent
import com.spotify.sdk.android.player.Spotify
import com.spotify.sdk.android.player.SpotifyPlayer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.schedulers.SingleScheduler

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Stack

import timber.log.Timber

/**
 * The service is its own listener for MediaPlayer completion and preparation and for default
 * shared-preference changes, all registered in onCreate.
 */
class PlaybackService : Service(),
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        val NOTIFICATION_ID = 1
        /**
         * Delay in milliseconds before an idle service with no bound clients stops itself.
         */
        val TIMEOUT_STOP_SELF = 2000
        /**
         * Gates both writing the queue file on every change and reading it back on bind.
         */
        val ENABLE_SAVE = true
        val QUEUE_FILE = "playbackQueue"
    }

    /**
     * Binds minus unbinds; zero means no client is attached, so a notification is shown and an
     * idle stop can be scheduled.
     */
    private var mActiveConnections: Int = 0

    /**
     * Assigned in onCreate; any use before that throws.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Stays null until startSpotifyPlayer runs; playSong treats null as the signal to create the
     * player.
     */
    var spotifyPlayer: SpotifyPlayer? = null
    private lateinit var streamOverHttp: StreamOverHttp
    /**
     * Single worker thread, so QEntry.makeEntry calls run one after another in the order
     * enqueueSong was called, keeping restored and added tracks in request order.
     */
    val queueScheduler = SingleScheduler()

    val notificationCallback: Player.NotificationCallback = object: Player.NotificationCallback {
        override fun onPlaybackEvent(playerEvent: PlayerEvent?) {
            Timber.d("Spotify playback event: %s", playerEvent?.name)
            Timber.d("Spotify playback state: %s", spotifyPlayer?.playbackState)
            when (playerEvent) {
                // Both the next event and the end of audio delivery advance the queue; play and
                // pause only announce a state change.
                PlayerEvent.kSpPlaybackNotifyNext -> skipForward()
                PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone -> skipForward()
                PlayerEvent.kSpPlaybackNotifyPlay -> sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
                PlayerEvent.kSpPlaybackNotifyPause -> sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
                else -> { }
            }
        }

        // Any Spotify playback error drops the current entry and moves on.
        override fun onPlaybackError(error: Error?) {
            Timber.e("Spotify error: %s", error?.name)
            skipForward()
        }
    }

    /**
     * Shared callback for calls whose result is not acted on; errors are only logged.
     */
    val operationCallback: Player.OperationCallback = object : Player.OperationCallback {
        override fun onSuccess() {}

        override fun onError(error: Error?) {
            Timber.e("Error: %s", error?.name)
        }
    }

    val connectionCallback: ConnectionStateCallback = object : ConnectionStateCallback {
        override fun onConnectionMessage(message: String?) {
            Timber.e("onConnectionMessage: %s", message)
        }

        override fun onLoggedIn() {
            Timber.e("onLoggedIn")
            // A track requested before the player existed started player creation in playSong, so
            // it is played here once login succeeds.
            playNext()
        }

        override fun onTemporaryError() {
            Timber.e("onTemporaryError")
        }

        override fun onLoggedOut() {
            Timber.e("onLoggedOut")
            showToast("Logged out")
        }

        override fun onLoginFailed(error: Error?) {
            Timber.e("onLoginFailed: %s", error?.name)
            showToast("Login failed: %s", error?.name)
        }
    }


    /**
     * The text is formatted on the calling thread and the toast shown on the main thread, so
     * Spotify callbacks on other threads can call this.
     */
    fun showToast(fmt: String, vararg objects: Any?) {
        Observable.fromCallable({
            String.format(fmt, *objects)
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe({text -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show()})
    }

    @Suppress("NAME_SHADOWING")
    fun getNetworkConnectivity(context: Context): Connectivity {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo

        // No active network, or one that is not connected, is reported to Spotify as OFFLINE.
        return if (activeNetwork != null && activeNetwork.isConnected) {
            Connectivity.fromNetworkType(activeNetwork.type)
        } else {
            Connectivity.OFFLINE
        }
    }

    var mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.wellerio.android.jukebox.action.DATABASE_CLEARED" -> {
                    // Drops the playing entry and history as well; sendQueueChanged then also
                    // rewrites the saved queue file as empty.
                    playStop()
                    playbackQueue.clear()
                    mGoBackStack.clear()
                    sendQueueChanged()
                }
            }
        }
    }

    val networkStateReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Only forwards the new connectivity when a Spotify player already exists.
            spotifyPlayer?.apply {
                setConnectivityStatus(operationCallback, getNetworkConnectivity(baseContext))
            }
        }
    }

    /**
     * Index 0 is the entry being played; the rest are upcoming in play order.
     */
    val playbackQueue = ArrayList<QEntry>()
    /**
     * Entries already dequeued, most recent on top; skipBackward pops from here.
     */
    private val mGoBackStack = Stack<QEntry>()
    private val mBinder = PlaybackServiceBinder()
    /**
     * Created without a looper argument, so it posts to the thread that builds the service, the
     * main thread.
     */
    private val mHandler = Handler()
    private val mStopSelfRunnable = object: Runnable {
        override fun run() {
            stopSelf()
        }
    }

    fun startSpotifyPlayer() {
        val playerConfig = Config(applicationContext, spotifyToken, SpotifyHandler.CLIENT_ID);
        // Callbacks are attached only once the player reports it is initialized; a later
        // onLoggedIn then resumes the queue through playNext.
        spotifyPlayer = Spotify.getPlayer(playerConfig, this, object : SpotifyPlayer.InitializationObserver {
            override fun onInitialized(spotifyPlayer: SpotifyPlayer) {
                Timber.d("onInitialized")
                spotifyPlayer.let {
                    it.setConnectivityStatus(operationCallback, getNetworkConnectivity(baseContext))
                    it.addNotificationCallback(notificationCallback)
                    it.addConnectionStateCallback(connectionCallback)
                }
            }

            override fun onError(throwable: Throwable) {
                Timber.e(throwable, "Error in initialization: " + throwable.message)
                showToast("Error initializing player: %s", throwable.message)
            }
        });
    }

    /**
     * Context.MODE_PRIVATE overwrites the file. One track id per line, head first, so the playing
     * track is written too.
     */
    fun saveQueue() {
        try {
            // Write failures are logged and otherwise ignored.
            BufferedWriter(OutputStreamWriter(openFileOutput(QUEUE_FILE, Context.MODE_PRIVATE))).use{fileWriter->
                playbackQueue.forEach {entry->
                    fileWriter.write(entry.trackId.toString())
                    fileWriter.newLine()
                }
            }
        } catch (e: IOException) {
            Timber.e(e, "saveQueue failed!")
        }
    }

    /**
     * Lines that do not parse as a Long are skipped; a missing file raises FileNotFoundException,
     * an IOException, which is just logged. The four-argument overload notifies, so each restored
     * entry re-broadcasts and re-saves the queue, and the first one into an empty queue starts
     * playback.
     */
    fun restoreQueue() {
        try {
            BufferedReader(InputStreamReader(openFileInput(QUEUE_FILE))).use{reader->
                reader.lineSequence()
                        .map { it.toLongOrNull() }
                        .filterNotNull()
                        .forEach{songId ->
                            enqueueSong(null, null, songId, false)
                        }
            }
        } catch (e: IOException) {
            Timber.e(e, "restoreQueue Failed!")
        }
    }

    fun sendQueueChanged() {
        sendBroadcast("com.wellerio.android.jukebox.action.QUEUE_CHANGED")
        if (ENABLE_SAVE) {
            saveQueue()
        }
    }

    /**
     * Same as the five-argument form with notify set to true.
     */
    fun enqueueSong(albumIndex: Int?, trackIndex: Int?, songId: Long, addToFront: Boolean) {
        enqueueSong(albumIndex, trackIndex, songId, addToFront, true)
    }

    private fun addToQueue(entry: QEntry, addFront: Boolean, notify: Boolean) {
        // An entry added to an empty queue becomes the head and starts at once, whatever addFront
        // says. Otherwise addFront puts it right after the playing head: [A, B] plus C in front
        // gives [A, C, B].
        if (playbackQueue.isEmpty()) {
            playbackQueue.add(entry)
            playNext()
        } else if (addFront) {
            playbackQueue.add(1, entry)
        } else {
            playbackQueue.add(entry)
        }
        if (notify) {
            sendQueueChanged()
        }
    }

    fun enqueueSong(albumIndex: Int?, trackIndex: Int?, songId: Long, addToFront:Boolean, notify: Boolean) {
        Timber.d("Enqueue albumIndex: %d trackIndex: %d trackId: %s", albumIndex, trackIndex, songId)
        // Building the entry can block, so it runs on queueScheduler; the queue itself is only
        // changed on the main thread. A failure is logged and the track is not added.
        Observable
                .fromCallable {
                    QEntry.makeEntry(this, albumIndex, trackIndex, songId)
                }
        .subscribeOn(queueScheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ entry->
            addToQueue(entry, addToFront, notify)
        }, {
            Timber.e(it, "enqueueSong Failed!")
        })
    }

    private fun enqueueRandom() {
        Observable
                .fromCallable {
                    // The sort argument is used as "RANDOM() LIMIT 1", so the query yields at most
                    // one random _ID. With no subscribeOn it runs on the calling thread, and a
                    // null cursor reaches the error handler because RxJava 2 rejects null from
                    // fromCallable.
                    contentResolver.query(TrackProvider.TRACKS_URI, arrayOf(BaseColumns._ID), null, null, "RANDOM() LIMIT 1")
                }
        .subscribe({
            it.use{
                // An empty track table enqueues nothing; otherwise enqueueSong adds the track and,
                // on an empty queue, starts it.
                if (it.moveToFirst()) {
                    enqueueSong(null, null, it.getLong(0), false)
                }
            }
        }, {
            Timber.e(it, "Error getting random track!")
        })
    }

    fun isPlaybackQueueEmpty(): Boolean {
        return playbackQueue.isEmpty()
    }

    fun clearPlaybackQueue() {
        // Keeps the playing head and removes everything after it: [A, B, C] becomes [A].
        if (!playbackQueue.isEmpty()) {
            val iter = playbackQueue.iterator()
            iter.next()
            while (iter.hasNext()) {
                iter.next()
                iter.remove()
            }
        }
        sendQueueChanged()
    }

    fun removeQueueItem(queueIndex: Int) {
        // An index outside the list throws; removing index 0 takes out the head without stopping
        // playback or adding it to the go-back stack.
        playbackQueue.removeAt(queueIndex)
        sendQueueChanged()
    }

    fun canSkipBackward(): Boolean {
        return mGoBackStack.size > 0
    }

    fun skipBackward() {
        if (canSkipBackward()) {
            // The popped entry becomes the head and the current head moves to index 1, so it plays
            // again afterwards: history [X], queue [A, B] gives [X, A, B].
            playbackQueue.add(0, mGoBackStack.pop())
            playNext()
        }
    }

    fun skipForward() {
        dequeueItem()
        playNext()
    }

    fun playStop() {
        if (dataSource == TrackProvider.DATA_SOURCE_SPOTIFY) {
            spotifyPlayer?.pause(operationCallback)
        } else {
            // A stopped MediaPlayer cannot be started again until it is reset and prepared, which
            // playSong does.
            mediaPlayer.stop()
        }
        sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
    }

    fun isPlaying(): Boolean {
        return if (dataSource == TrackProvider.DATA_SOURCE_SPOTIFY) {
            // A player that does not exist yet counts as not playing.
            spotifyPlayer?.playbackState?.isPlaying ?: false
        } else {
            mediaPlayer.isPlaying
        }
    }

    fun pause() {
        if (isPlaying()) {
            if (dataSource == TrackProvider.DATA_SOURCE_SPOTIFY) {
                spotifyPlayer?.pause(operationCallback)
            } else {
                mediaPlayer.pause()
            }
        }
    }

    fun play() {
        if (dataSource == TrackProvider.DATA_SOURCE_SPOTIFY) {
            spotifyPlayer?.resume(operationCallback)
        } else {
            // Resumes a paused MediaPlayer; after playStop this does not restart the track.
            mediaPlayer.start()
        }
    }

    fun playOrPause() {
        if (isPlaying()) {
            pause()
        } else {
            play()
        }
        sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
    }

    fun nowPlaying(): QEntry? {
        return if (playbackQueue.isEmpty()) null else playbackQueue[0]
    }

    fun getPlaybackUri(entry: QEntry): Uri {
        // smb redirect URIs are served again through streamOverHttp so MediaPlayer gets a URI it
        // can open; any other entry plays its trackUri.
        return if (entry.redirectUri != null && entry.redirectUri?.startsWith("smb") == true) {
            streamOverHttp.getUri(entry.redirectUri)
        } else {
            entry.trackUri
        }
    }

    @Suppress("NAME_SHADOWING")
    private fun playerCallback(entry: QEntry) : Player.OperationCallback {
        return object: Player.OperationCallback {
            override fun onSuccess() {}

            override fun onError(error: Error?) {
                Timber.e("playUri failed: Uri: %s Error: %s", entry.redirectUri, error?.name)
                showToast("Playback failed: %s", entry.title)
                skipForward()
            }
        }
    }

    private fun playSong(entry: QEntry) {
        try {
            when (dataSource) {
                TrackProvider.DATA_SOURCE_SPOTIFY -> {
                    // When spotifyPlayer is null the elvis branch creates the player instead, and
                    // onLoggedIn later calls playNext for the same head.
                    spotifyPlayer?.playUri(playerCallback(entry), entry.redirectUri, 0, 0)
                            ?: startSpotifyPlayer()
                }
                TrackProvider.DATA_SOURCE_YOUTUBE ->
                    sendBroadcast("com.wellerio.android.jukebox.action.PLAY_YOUTUBE_VIDEO")
                else -> {
                    // reset returns MediaPlayer to idle from any state so a new source can be set;
                    // onPrepared starts it once prepareAsync finishes.
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(this, getPlaybackUri(entry))
                    mediaPlayer.prepareAsync()
                }
            }
            // The notification is shown only when no client is bound.
            if (mActiveConnections == 0) {
                notifyNowPlaying()
            }
        } catch (e: Exception) {
            Timber.e(e, "Playback Failed: %s", entry.trackUri)
            showToast("Playback failed: %s", entry.title)
            // Any exception drops the entry and tries the next one, so a run of failing entries is
            // skipped one by one until one plays or the queue is empty.
            dequeueItem()
            playNext()
        }
    }

    fun dequeueItem() {
        if (!playbackQueue.isEmpty()) {
            // The dequeued entry is kept so skipBackward can return to it.
            mGoBackStack.push(playbackQueue.removeAt(0))
            sendQueueChanged()
        }
    }

    fun playNext() {
        if (!playbackQueue.isEmpty()) {
            playSong(playbackQueue[0])
        } else if (isRandomizeEnabled) {
            playStop()
            enqueueRandom()
        } else {
            playStop()
            // Nothing left and no client bound: the notification goes and the service stops.
            if (mActiveConnections == 0) {
                cancelNotification()
                stopSelf()
            }
        }
        sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
    }

    fun toggleRandom() {
        isRandomizeEnabled = !isRandomizeEnabled
        if (isRandomizeEnabled) {
            // Turning continuous play on with an empty queue fetches a random track right away.
            if (isPlaybackQueueEmpty()) {
                playNext()
            }
            showToast("Continuous play on")
        }
        else {
            showToast("Continuous play off")
        }
        sendBroadcast("com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED")
    }

    private fun increaseConnections() {
        mActiveConnections += 1
        // A client is attached, so any pending idle stop and the notification are removed.
        mHandler.removeCallbacks(mStopSelfRunnable)
        cancelNotification()
        // The file is read only when the queue is empty, so binding again while tracks are queued
        // does not add them twice.
        if (playbackQueue.isEmpty()) {
            if (ENABLE_SAVE) {
                restoreQueue()
            }
            if (isRandomizeEnabled && playbackQueue.isEmpty()) {
                playNext()
            }
        }

    }

    private fun decreaseConnections() {
        mActiveConnections -= 1
        // When the last client leaves, a playing service shows its notification; an idle one stops
        // after TIMEOUT_STOP_SELF, unless a new bind cancels the runnable first.
        if (mActiveConnections <= 0) {
            if (isPlaying()) {
                notifyNowPlaying()
            }
            else {
                mHandler.postDelayed(mStopSelfRunnable, TIMEOUT_STOP_SELF.toLong())
            }
        }
    }

    override fun onBind(intent: Intent?): PlaybackServiceBinder {
        increaseConnections()
        return mBinder
    }

    override fun onRebind(intent: Intent?) {
        increaseConnections()
    }

    @Suppress("NAME_SHADOWING")
    override fun onUnbind(intent: Intent?): Boolean {
        decreaseConnections()
        // Returning true makes the system call onRebind on later binds, so each bind is counted
        // again.
        return true
    }

    @Suppress("NAME_SHADOWING")
    fun notifyNowPlaying() {
        // Does nothing when the queue is empty; the ongoing notification shows "artist - title"
        // and opens JukeboxActivity when tapped.
        var song = nowPlaying()
        if (song != null) {
            val note = Notification.Builder(this)
                    .setContentTitle(song.artist.toString() + " - " + song.title.toString())
                    .setContentText(song.album)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_play_circle_outline_white_24dp)
                    .setContentIntent(appIntent)
                    .build()
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, note)
        }
    }

    fun cancelNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }

    override fun onCreate() {
        // The MediaPlayer listeners and wake mode are set before any track is played.
        streamOverHttp = StreamOverHttp(this)
        mediaPlayer = MediaPlayer()
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer.setOnCompletionListener(this)
        registerReceiver(mBroadcastReceiver, IntentFilter("com.wellerio.android.jukebox.action.DATABASE_CLEARED"))
        registerReceiver(networkStateReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCompletion(mp: MediaPlayer) {
        // A finished local track follows the same path as skipForward.
        dequeueItem()
        playNext()
    }

    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    override fun onStart(intent: Intent?, startId: Int) {

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Undoes what onCreate and startSpotifyPlayer registered, then stops the worker thread
        // used by enqueueSong.
        unregisterReceiver(networkStateReceiver)
        unregisterReceiver(mBroadcastReceiver)
        mediaPlayer.stop()
        mediaPlayer.release()
        streamOverHttp.close()
        spotifyPlayer?.removeNotificationCallback(notificationCallback)
        spotifyPlayer?.removeConnectionStateCallback(connectionCallback)
        Spotify.destroyPlayer(this)
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        queueScheduler.shutdown()
        super.onDestroy()
    }

    fun sendBroadcast(action: String) {
        sendBroadcast(Intent(action))
    }

    /**
     * Hands bound clients in the same process the service instance itself.
     */
    inner class PlaybackServiceBinder : Binder() {
        val service: PlaybackService
            get() = this@PlaybackService
    }

    private val appIntent: PendingIntent
        get() {
            val intent = Intent(this, JukeboxActivity::class.java)
            // Opens JukeboxActivity in a fresh task, clearing any existing one;
            // FLAG_UPDATE_CURRENT reuses the same PendingIntent with updated extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String) {
        // Any key containing "spotifyToken" logs the existing player in again with the current
        // token; without a player nothing happens.
        if (key.contains("spotifyToken")) {
            spotifyPlayer?.login(spotifyToken)
        }
    }
}
