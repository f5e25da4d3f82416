/*
 * Holds one row of a RecyclerView that shows an album: a header card with artist, album name and
 * number, the album art, and an inner ListView of its tracks. bind fills the header first and then
 * loads the tracks, filtered by a search string. unbind clears the texts, art and tracks.
 * albumItem is the state the handlers share: clicking the header card enqueues the whole album,
 * tapping or long-tapping a track enqueues that song. All of these do nothing while albumItem is
 * null. The holder also listens to the track list's scrolling, to show or hide the fade views at
 * its top and bottom edges.
 */
package com.wellerio.android.jukebox.views

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.adapters.RobotoArrayAdapter
import com.wellerio.android.jukebox.albums.AlbumItem
import com.wellerio.android.jukebox.albums.TrackItem
import com.wellerio.android.jukebox.app.JukeyApp
import com.wellerio.android.jukebox.isLandscape
import timber.log.Timber

class AlbumView(itemView: View) : RecyclerView.ViewHolder(itemView), AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set by bindAlbumInfo and reset to null by unbind.
     */
    var albumItem: AlbumItem? = null
    val text1: TextView
    val text2: TextView
    val text3: TextView
    val tracksAdapter: TrackAdapter
    val tracksListView: ListView
    val trackFadeIn: View
    val trackFadeOut: View
    val albumArtHolder: AlbumArtHolder

    init {
        // Make sure user can trigger the play of the album being placed at the current position by clicking on any
        // part of the albumGroup info view.
        text1 = itemView.findViewById<TextView>(R.id.text1)
        text2 = itemView.findViewById<TextView>(R.id.text2)
        text3 = itemView.findViewById<TextView>(R.id.text3)
        text1.typeface = JukeyApp.ROBOTO
        text2.typeface = JukeyApp.ROBOTO
        text3.typeface = JukeyApp.ROBOTO
        itemView.findViewById<CardView>(R.id.album_info).setOnClickListener {
            if (albumItem != null) {
                albumItem!!.jukeboxActivity.enqueueAlbum(albumItem!!.albumIndex, albumItem!!)
            }
        }

        tracksAdapter = TrackAdapter(itemView.context)
        tracksListView = (itemView.findViewById(R.id.albumViewTrackList) as ListView).apply {
            adapter = tracksAdapter
            setOnScrollListener(this@AlbumView)
            onItemClickListener = this@AlbumView
            onItemLongClickListener = this@AlbumView
        }

        trackFadeIn = itemView.findViewById(R.id.track_listing_fade_in) as FrameLayout
        trackFadeOut = itemView.findViewById(R.id.track_listing_fade_out) as FrameLayout

        albumArtHolder = AlbumArtHolder(itemView.findViewById(R.id.album_art))
    }

    /**
     * The top fade shows once the first track has scrolled out of view, and the bottom fade shows
     * while tracks remain below. For example, with 10 tracks, first 0 and 4 visible: 0 + 4 < 10,
     * so the top fade is gone and the bottom fade is visible. An empty list leaves both fades as
     * they were.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (totalItemCount > 0) {
            trackFadeIn.visibility = if (firstVisibleItem == 0) View.GONE else View.VISIBLE
            trackFadeOut.visibility = if (firstVisibleItem + visibleItemCount < totalItemCount) View.VISIBLE else View.GONE
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }


    /**
     * Enqueues the clicked song.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (albumItem != null) {
            // The id comes from TrackAdapter.getItemId, which is the TrackItem's id. A tap passes
            // false, and a long tap passes true.
            albumItem!!.jukeboxActivity.enqueueSong(albumItem!!.albumIndex, position, id, false)
        }
    }

    /**
     * Enqueues the long-clicked song and consumes the event.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        if (albumItem != null) {
            albumItem!!.jukeboxActivity.enqueueSong(albumItem!!.albumIndex, position, id, true)
        }
        // Returns true even when unbound, so the long press is always consumed and never also
        // reported as a plain click.
        return true
    }

    fun bindAlbumInfo(albumItem: AlbumItem) {
        this.albumItem = albumItem
        albumItem.let {
            Timber.d("bindAlbumInfo: " + albumItem.albumIndex + " " + albumItem.artistName + " " + albumItem.albumName)
            // A null artist name leaves text1 showing whatever it held before.
            if (albumItem.artistName != null) {
                text1.text = albumItem.artistName
            }
            if (this.itemView.context.isLandscape()) {
                text3.visibility = View.VISIBLE
                text2.text = albumItem.albumName
                // Zero-pads the 1-based number to albumDigits wide. For example, albumDigits 3 and
                // albumIndex 6 give "007".
                text3.text = java.lang.String.format("%0" + albumItem.albumDigits + "d", albumItem.albumIndex + 1)
            } else {
                text3.visibility = View.GONE
                if (albumItem.albumName != null) {
                    // Portrait has no room for text3, so the number and name share text2, as in
                    // "007 - Name". A null album name blanks text2 entirely.
                    text2.text = java.lang.String.format("%0" + albumItem.albumDigits + "d - %s", albumItem.albumIndex + 1, albumItem.albumName)
                } else {
                    text2.text = null
                }
            }
            albumArtHolder.bind(albumItem.albumArt, albumItem.albumName, albumItem.artistName, false)
        }
    }

    /**
     * If the album's own info matches the search, every track is kept. Otherwise only tracks whose
     * test passes are copied into a new list.
     */
    fun bindableTracks(albumItem: AlbumItem, searchString: String): List<TrackItem> {
        return if (albumItem.albumInfoMatches(searchString))
            albumItem.trackList
        else
            albumItem.trackList.filterTo(mutableListOf<TrackItem>()) { track -> track.test(searchString) }
    }

    fun bindTracks(albumItem: AlbumItem, searchString: String) {
        // Turns off per-call notification, so clear and addAll cause one refresh through the
        // explicit notifyDataSetChanged, which in ArrayAdapter turns it back on.
        tracksAdapter.setNotifyOnChange(false)
        tracksAdapter.clear()
        tracksAdapter.addAll(bindableTracks(albumItem, searchString))
        tracksAdapter.notifyDataSetChanged()
        // Forces the rows that are already on screen to redraw with the new data.
        tracksListView.invalidateViews()
    }

    fun bind(albumItem: AlbumItem, searchString: String) {
        bindAlbumInfo(albumItem)
        bindTracks(albumItem, searchString)
    }

    fun unbind() {
        text1.text = null
        text2.text = null
        text3.text = null
        albumArtHolder.unbind()
        // Empties the inner list, so a recycled row never shows another album's tracks.
        tracksAdapter.clear()
        albumItem = null
    }

    class TrackAdapter(context: Context) : RobotoArrayAdapter<TrackItem>(context, R.layout.album_view_track_listing, mutableListOf<TrackItem>()) {
        /**
         * Stable ids are possible because each row's id is its TrackItem's id rather than its
         * position.
         */
        override fun hasStableIds() = true

        override fun getItemId(position: Int): Long {
            return getItem(position).id
        }
    }
}
