/*
 * Lists the device's external-storage playlists and asks TrackProvider to load the one tapped. A
 * single lazily queried cursor backs the adapter, is reread in the click handler and is closed in
 * onDestroy.
 */
package com.wellerio.android.jukebox.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.provider.MediaStore.Audio.Playlists
import android.support.v4.widget.SimpleCursorAdapter
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor

class PlaylistSelectorDialogFragment : DialogFragment() {
    private val cursor by lazy { activity.contentResolver.query(Playlists.EXTERNAL_CONTENT_URI, arrayOf(Playlists._ID, Playlists.NAME), null, null, null)}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle("Select a Playlist")
                    .setAdapter(
                            SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor, arrayOf(Playlists.NAME), intArrayOf(android.R.id.text1), 0),
                            { _, which ->
                                if (!cursor.moveToPosition(which))
                                    // A position the cursor cannot move to loads nothing.
                                    return@setAdapter
                                // Columns 0 and 1 follow the projection order, _ID then NAME, and
                                // are passed under those same keys.
                                val b = Bundle()
                                b.putLong(Playlists._ID, cursor.getLong(0))
                                b.putString(Playlists.NAME, cursor.getString(1))
                                activity.contentResolver.call(
                                        TrackProvider.CONTENT_URI,
                                        TrackProviderCallProcessor.CALL_LOAD_PLAYLIST,
                                        null, b)
                            })
                    .setNegativeButton("Cancel", null)
                    .create()

    /**
     * Closing here touches the lazy cursor, so if the dialog was never created, the query still
     * runs just to be closed.
     */
    override fun onDestroy() {
        cursor.close()
        super.onDestroy()
    }
}
