/*
 * Shows a progress screen for a running load, fed by LOAD_PROGRESS broadcasts that carry a
 * progress fraction, optional album and track counts and an optional album art path. Each
 * broadcast is passed to a LoadingViewHolder that updates the bar, the count text and the image.
 * The receiver is registered in onResume and unregistered in onPause, so updates only arrive while
 * the fragment is resumed. The close button asks for confirmation before asking the track provider
 * to cancel the load.
 */
package com.wellerio.android.jukebox.albums

import android.app.AlertDialog
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor

class LoadProgressFragment : Fragment() {
    lateinit var viewHolder: LoadingViewHolder

    /**
     * Only the LOAD_PROGRESS action is handled and any other action is ignored. A missing progress
     * extra becomes 0, while missing counts come back as null through getInteger, so setProgress
     * leaves the text alone.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.wellerio.android.jukebox.action.LOAD_PROGRESS" -> setProgress(
                    intent.getFloatExtra("progress", 0F),
                    getInteger(intent.extras, "albumCount"),
                    getInteger(intent.extras, "trackCount"),
                    intent.getStringExtra("albumArt")
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.no_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewHolder is lateinit and is set here, before onResume registers the receiver, so
        // setProgress has a holder to use.
        viewHolder = LoadingViewHolder(view)
        view.findViewById<ImageButton>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialog.Builder(activity)
                    .setTitle("Stop Loading?")
                    .setMessage("Are you sure you want to stop loading?")
                    .setPositiveButton("Stop", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Only the Stop button cancels. Continue just dismisses the
                                // dialog.
                                cancelLoader()
                            }

                    })
                    .setNegativeButton("Continue", null)
                    .show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This must stay paired with the unregister in onPause, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        activity!!.registerReceiver(broadcastReceiver, IntentFilter("com.wellerio.android.jukebox.action.LOAD_PROGRESS"))
    }

    override fun onPause() {
        activity!!.unregisterReceiver(broadcastReceiver)
        super.onPause()
    }

    private fun setProgress(progress: Float, albumCount: Int?, trackCount: Int?, albumArt: String?) {
        viewHolder.setProgress(progress)
        // Counts are shown only when both are present. For example, albumCount 3 with a null
        // trackCount leaves the existing text unchanged.
        if (albumCount != null && trackCount != null)
            viewHolder.setCounts(albumCount, trackCount)
        if (albumArt != null)
            viewHolder.setAlbumArt(albumArt)
    }

    internal fun cancelLoader() {
        // The cancel request goes through ContentResolver.call with no arg and no extras, and the
        // returned Bundle is not read.
        activity!!.contentResolver.call(
            TrackProvider.CONTENT_URI,
            TrackProviderCallProcessor.CALL_CANCEL_LOAD,
            null,
            null
        )
    }
}

// Returns the int stored under key, or null when the bundle is missing or lacks the key.
fun getInteger(bundle: Bundle?, key: String): Int? {
    // Without the containsKey check, a missing key and a stored 0 would look the same, since
    // getInt returns 0 for both.
    return if (bundle == null || !bundle.containsKey(key)) null else bundle.getInt(key)
}
