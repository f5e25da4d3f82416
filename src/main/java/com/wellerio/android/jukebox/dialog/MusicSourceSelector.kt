/*
 * Presents a list of music sources and sends the chosen index to the matching loader. The whole
 * database goes straight to TrackProvider through a content-resolver call. Playlists and network
 * folders open further dialogs, and a folder is picked with FilePickerActivity, whose result comes
 * back to the activity. The network, YouTube and Spotify options are wrapped in
 * JukeboxActivity.ifEnabled with true. The fragment must be attached to a JukeboxActivity, since
 * jukebox and youTubeRunnable cast the activity to it.
 */
package com.wellerio.android.jukebox.dialog

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor
import com.wellerio.android.jukebox.loadPath
import com.nononsenseapps.filepicker.FilePickerActivity
import java.io.File
import timber.log.Timber

class MusicSourceSelector : DialogFragment(), DialogInterface.OnClickListener {
    companion object {
        /**
         * Returned as a Runnable so it can be handed to ifEnabled. The playlist selector opens
         * only when checkPermission for GET_ACCOUNTS with RC_GET_ACCOUNTS returns true; otherwise
         * nothing is shown here.
         */
        fun youTubeRunnable(activity: Activity) = Runnable {
            val jukebox = activity as JukeboxActivity
            if (jukebox.permissionChecker.checkPermission(Manifest.permission.GET_ACCOUNTS, JukeboxActivity.RC_GET_ACCOUNTS))
                YouTubePlaylistSelector().show(jukebox.fragmentManager, "frag")
        }
    }

    /**
     * Prefers the activity's loadPath when it names an existing directory. A null path, a plain
     * file or any exception while checking falls back to external storage, so a loadPath pointing
     * to a deleted folder yields the storage root.
     */
    val startFolder: File
        get() {
            try {
                if (activity.loadPath != null) {
                    val f = File(activity.loadPath)
                    if (f.exists() && f.isDirectory) return f
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Exception checking previous load directory!")
            }
            return Environment.getExternalStorageDirectory()
        }

    private fun startFolderSelector() {
        val i = Intent(activity, FilePickerActivity::class.java)
        // Pick a single existing directory
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false)
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR)
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, startFolder.path)
        // Started from the activity rather than the fragment, so the result with RC_SELECT_FOLDER
        // arrives in the activity's onActivityResult.
        activity.startActivityForResult(i, JukeboxActivity.RC_SELECT_FOLDER)
    }

    override fun onCreateDialog(saveInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle("Select Source")
                    .setItems(arrayOf<CharSequence>(
                            "Entire Music Database",
                            "Playlist…",
                            "Folder…",
                            "Network Folder…",
                            "YouTube Playlist…",
                            "Spotify: Saved Albums (requires Spotify Premium) [experimental]",
                            "Spotify: Playlist (requires Spotify Premium) [experimental]"),
                            this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()

    val jukebox get() = activity as JukeboxActivity

    /**
     * which is the index into the items array built in onCreateDialog, so any reordering of that
     * array must be matched here; indexes outside 0 to 6 do nothing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            0 -> activity.contentResolver.call(TrackProvider.CONTENT_URI, TrackProviderCallProcessor.CALL_LOAD_MEDIA_DATABASE, null, null)
            1 -> PlaylistSelectorDialogFragment().show(fragmentManager, null)
            2 -> startFolderSelector()
            3 -> jukebox.ifEnabled(true, {SmbOptionsDialog().show(fragmentManager, null)})
            4 -> jukebox.ifEnabled(true, youTubeRunnable(activity))
            // The two Spotify items pass different codes to login.
            5 -> jukebox.ifEnabled(true, { jukebox.spotifyHandler.login(JukeboxActivity.RC_SPOTIFY_LOGIN_ALBUMS) })
            6 -> jukebox.ifEnabled(true, { jukebox.spotifyHandler.login(JukeboxActivity.RC_SPOTIFY_LOGIN_PLAYLISTS) })
            else -> { }
        }
    }
}
