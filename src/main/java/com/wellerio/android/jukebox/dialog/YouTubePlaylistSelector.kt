/*
 * Shows a dialog listing the chosen Google account's YouTube playlists, and hands the one the user
 * taps to the track provider. When the fragment's activity is created, it starts a PlaylistLoader.
 * If no account name is stored, the loader first opens an account picker. It then queries the
 * YouTube Data API in the background and fills the shared adapter on the main thread.
 * onActivityResult stores the picked account, or accepts a granted permission, and starts a new
 * loader, so loading is retried after each successful prompt.
 */
package com.wellerio.android.jukebox.dialog

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ArrayAdapter

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.accountName
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor
import com.wellerio.android.jukebox.singlesMode
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.youtube.YouTube

import java.io.IOException

import timber.log.Timber

class YouTubePlaylistSelector : DialogFragment() {

    /**
     * Created lazily on first use in onCreateDialog, when the activity is attached; the loader
     * later replaces its contents.
     */
    val adapter by lazy {
        ArrayAdapter<PlaylistWrapper>(activity, android.R.layout.simple_list_item_1, arrayListOf())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle("Loading Playlists...")
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton("Help", null)
                .setSingleChoiceItems(adapter, -1) { dialog, which ->
                    activity.singlesMode = true
                    // Only the playlist id is passed, as the call's string argument; the provider
                    // does the actual track loading.
                    activity.contentResolver.call(
                            TrackProvider.CONTENT_URI,
                            TrackProviderCallProcessor.CALL_LOAD_YOUTUBE_PLAYLIST,
                            adapter.getItem(which).playlistId,
                            null)
                    dismiss()
                }
                .create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PlaylistLoader().execute()
    }

    override fun onResume() {
        super.onResume()
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            HelpDialogFragment().show(fragmentManager, null)
        }
    }

    /**
     * Any OK result restarts loading: after REQUEST_CODE_PICK_ACCOUNT the new name is stored
     * first, and after REQUEST_CODE_GOOGLE_PERMISSION it simply retries. Cancelled prompts leave
     * the dialog on its loading title.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
                activity.accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            }
            PlaylistLoader().execute()
        }
    }

    class HelpDialogFragment : DialogFragment() {

        private val text: CharSequence get() = "1. Create a playlist on YouTube of your favorite music videos.\n\n" +
                "2. Select the playlist from the list to populate the jukebox.\n\n" +
                "3. Enqueue selections by clicking on the jukebox entries."

        override fun onCreateDialog(savedState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle("How It Works")
                    .setMessage(text)
                    .setPositiveButton("Close", null)
                    .create()
        }
    }

    /**
     * ArrayAdapter renders each row with toString, so the title is the visible text.
     */
    class PlaylistWrapper(val playlistId: String, val title: String) {
        override fun toString() = title
    }

    inner class PlaylistLoader : AsyncTask<Void, Void, Collection<PlaylistWrapper>?>() {

        override fun onPreExecute() {
            // The picker's result arrives later in onActivityResult. Meanwhile this run's
            // doInBackground still sees no account and returns null.
            if (activity.accountName == null) {
                val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
                if (status == ConnectionResult.SUCCESS) {
                    val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                    startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT)
                } else {
                    GooglePlayServicesUtil.getErrorDialog(status, activity, 0).show()
                }
            }
        }

        override fun doInBackground(vararg params: Void): Collection<PlaylistWrapper>? {
            if (activity.accountName != null) {
                try {
                    // Requests read-only YouTube access for the stored account.
                    val credential = GoogleAccountCredential.usingOAuth2(activity, listOf("https://www.googleapis.com/auth/youtube.readonly"))
                    credential.setSelectedAccountName(activity.accountName)
                    val transport = AndroidHttp.newCompatibleTransport()
                    val jsonFactory = GsonFactory()
                    val youtube = YouTube.Builder(transport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build()
                    // The call asks only for the snippet part of the account's own playlists. It
                    // reads one page of at most 50, so any beyond that are not listed.
                    val response = youtube.playlists().list("snippet").setMaxResults(50).setMine(true).execute()
                    if (response != null) {
                        Timber.d("Response: %s", response)
                        return response.items.map {
                            PlaylistWrapper(it.id, it.snippet.title)
                        }
                    }
                } catch (ex: UserRecoverableAuthIOException) {
                    // Launches the consent screen; on OK, onActivityResult restarts the loader.
                    startActivityForResult(ex.intent, REQUEST_CODE_GOOGLE_PERMISSION)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
            // A null result tells onPostExecute to leave the list and title unchanged.
            return null
        }

        override fun onPostExecute(playlists: Collection<PlaylistWrapper>?) {
            if (playlists != null) {
                adapter.run {
                    // Auto-notify is turned off so that clear and addAll trigger a single refresh
                    // instead of two.
                    setNotifyOnChange(false)
                    clear()
                    addAll(playlists)
                    notifyDataSetChanged()
                }
                // An empty result still replaces the loading title, so the user sees that the
                // account has no playlists. The dialog is gone if the user cancelled meanwhile.
                dialog?.setTitle(if (playlists.isEmpty()) "No Playlists" else "Select Playlist")
            }
        }
    }

    companion object {
        /**
         * Lets onActivityResult tell an account pick apart from a permission grant.
         */
        val REQUEST_CODE_PICK_ACCOUNT = 100
        val REQUEST_CODE_GOOGLE_PERMISSION = 101
    }
}
