/*
 * Shows the playback queue as a list in which row 0 is a multi-line now-playing block and later
 * rows are single-line numbered entries. refresh copies the service's queue into the adapter. When
 * an albums fragment is given, it fills in missing album and track positions by searching the
 * fragment's album list. number turns those positions into the fixed-width code shown in both
 * kinds of row.
 */
package com.wellerio.android.jukebox.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.albums.AlbumsFragment
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.dataSource
import com.wellerio.android.jukebox.singlesMode
import com.wellerio.android.jukebox.isXLarge
import com.wellerio.android.jukebox.playback.PlaybackService
import com.wellerio.android.jukebox.playback.QEntry

class PlaybackQueueAdapter(val jukeboxActivity: JukeboxActivity):
        ArrayAdapter<QEntry>(jukeboxActivity, R.layout.queue_list_item, R.id.text1,
                ArrayList<QEntry>()) {

    /**
     * Row 0 and the other rows use these two colours, resolved once from resources.
     */
    val colorNowPlaying = ContextCompat.getColor(context, R.color.now_playing)
    val colorQueueEntry = ContextCompat.getColor(context, R.color.queue_entry)
    
    /**
     * Album part is zero-padded to albumDigits, track part to two. With albumDigits 2, albumIndex
     * 4 and trackIndex 0 the result is "0501". A null index becomes -1 + 1, so it prints as zeros.
     */
    fun number(item: QEntry): String {
        val albd = jukeboxActivity.albumDigits
        val trkd = 2
        return String.format("%0" + albd + "d%0" + trkd + "d",
                (item.albumIndex?:-1) + 1, (item.trackIndex?:-1) + 1)
    }

    fun getNowPlaying(song: QEntry?): StringBuilder {
        val sb = StringBuilder()
        if (song != null) {
            // data source 4 shows only the title
            if (context.dataSource == TrackProvider.DATA_SOURCE_YOUTUBE) {
                sb.append(song.title)
            } else if (context.singlesMode) {
                sb.append(song.title).append("\n")
                sb.append(song.artist);
            } else {
                sb.append("Now Playing: ").append(number(song)).append("\n");
                // On extra-large screens title and artist share one line; otherwise each gets its
                // own.
                if (context.isXLarge()) {
                    sb.append(song.title).append(" - ").append(song.artist).append("\n");
                } else {
                    sb.append(song.title).append("\n");
                    sb.append(song.artist).append("\n");
                }
                sb.append(song.album);
            }
        }
        return sb
    }

    fun format(item: QEntry): String {
        return if (context.singlesMode) {
            item.title
        } else {
            "${number(item)} ${item.title}"
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view as TextView
        // Position 0 is the entry now playing, so it gets the multi-line layout; every other row
        // is clipped to one line.
        if (position == 0) {
            textView.setTextColor(colorNowPlaying)
            textView.setSingleLine(false)
            textView.setText(getNowPlaying(getItem(0)));
        } else {
            textView.setTextColor(colorQueueEntry)
            textView.setSingleLine(true)
            textView.setText(format(getItem(position)!!));
        }
        return textView
    }

    /**
     * Linear search for the album with the entry's albumId, then the track with its trackId. On
     * the first match both indices are set together and the search stops. With no match the entry
     * is left unchanged.
     */
    fun findIndices(qEntry: QEntry, albumsFragment: AlbumsFragment) {
        for (albumpos in 0..albumsFragment.fastAdapter.adapterItems.size - 1) {
            val album = albumsFragment.fastAdapter.adapterItems[albumpos]
            if (album.albumId == qEntry.albumId) {
                for (trackpos in 0..album.trackList.size - 1) {
                    val track = album.trackList[trackpos]
                    if (track.id == qEntry.trackId) {
                        qEntry.trackIndex = trackpos
                        qEntry.albumIndex = albumpos
                        return
                    }
                }
            }
        }
    }

    fun refresh(playbackService: PlaybackService, albumsFragment: AlbumsFragment?) {
        // Turning off automatic notification stops clear and addAll from each redrawing the list.
        // ArrayAdapter turns it back on when notifyDataSetChanged runs at the end.
        setNotifyOnChange(false)
        clear()
        addAll(playbackService.playbackQueue)

        if (albumsFragment != null) {
            for (item in 0..count - 1)
                getItem(item)!!.let {
                    // Only entries still missing either index are looked up, so resolved positions
                    // are not searched again.
                    if (it.trackIndex == null || it.albumIndex == null) {
                        val albumId = it.albumId
                        if (albumId != null) {
                            findIndices(it, albumsFragment)
                        }

                    }
                }
        }

        notifyDataSetChanged()
    }
}
