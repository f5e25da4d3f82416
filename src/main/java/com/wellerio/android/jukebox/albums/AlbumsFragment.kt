/*
 * Shows albums from a content provider in a grid RecyclerView, loaded in the background with
 * RxJava, and rebuilds the layout or reloads when preferences change. onViewCreated builds the
 * adapter and layout manager, then restartLoader runs generateAlbumItems on an IO thread, which
 * queries albums, loads each album's tracks and emits AlbumItems that are added to the adapter on
 * the main thread. albumCount, set during the query, drives albumDigits and the forward-scroll
 * bound. recyclerView and fastAdapter must be set in onViewCreated before the scroll, find or load
 * methods run.
 */
package com.wellerio.android.jukebox.albums

import android.app.Fragment
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.getAlbumLayout
import com.wellerio.android.jukebox.albumSortOrder
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.dialog.SortOrderDialogFragment
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.min
import kotlin.properties.Delegates

import timber.log.Timber

class AlbumsFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    lateinit var recyclerView: RecyclerView

    lateinit var fastAdapter: FastItemAdapter<AlbumItem>

    /**
     * Holds the current load; setting a new subscription disposes the previous one, so only the
     * latest restartLoader run delivers items.
     */
    private val loaderDisposable = SerialDisposable()

    /**
     * Passed to each AlbumItem as it is built; starts at 2 and is recomputed whenever albumCount
     * is assigned.
     */
    var albumDigits by Delegates.observable(2, { _, _, newValue ->
        Timber.d("albumDigits = $newValue")
    })

    var albumCount by Delegates.observable(0, { _, _, newValue ->
        Timber.d("albumCount = $newValue")
        // Number of decimal digits in the count, never below 2: 150 albums gives log10(151) ≈
        // 2.18, ceil 3; 9 albums gives log10(10) = 1, raised to 2.
        albumDigits = maxOf(ceil(log10(1.0 + newValue)).toInt(), 2)
    })

    lateinit var empty: View

    /**
     * Casts whatever layout manager is installed, so makeLayoutManager must return a
     * GridLayoutManager or this throws ClassCastException.
     */
    val layoutManager: GridLayoutManager
        get() = recyclerView.layoutManager as GridLayoutManager

    /**
     * Jumps to the first album and consumes the back press unless position 0 is already fully
     * visible; returning false lets the caller handle back.
     */
    fun onBackPressed(): Boolean =
            if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                recyclerView.scrollToPosition(0)
                true
            } else {
                false
            }

    fun scrollBack(): Boolean {
        val firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstCompletelyVisiblePosition > 0) {
            val width = recyclerView.width

            // For example, width 1080 and offset 400 give by = 400, so the list stops at its start
            // instead of overshooting.
            val by = min(width, recyclerView.computeHorizontalScrollOffset())
            // Scroll left by the smaller of the view width and the current scroll offset
            view!!.handler.post({ recyclerView.smoothScrollBy(-by, 0) })
            return true
        }
        return false
    }

    fun scrollForward(): Boolean {
        val lastCompletelyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        // Pages forward one view width only while albums remain past the last fully visible one;
        // with 20 albums and position 19 visible, nothing scrolls.
        if (lastCompletelyVisiblePosition + 1 < albumCount) {
            view!!.handler.post { recyclerView.smoothScrollBy(recyclerView.width, 0) }
            return true
        }
        return false
    }

    /**
     * Returns null rather than throwing when either index is out of range; an empty list gives the
     * empty range 0..-1.
     */
    fun findTrack(albumIndex: Int, trackIndex: Int): TrackItem? {
        val albumItems = fastAdapter.adapterItems
        val albumItemsCount = albumItems.size
        if (albumIndex in 0..albumItemsCount - 1) {
            val trackItems = albumItems[albumIndex].trackList
            val trackItemsCount = trackItems.size
            if (trackIndex in 0..trackItemsCount - 1) {
                return trackItems[trackIndex]
            }
        }
        return null
    }

    /**
     * Maps an AlbumItem.albumIndex value to its adapter position by linear scan; returns null when
     * no item carries that value.
     */
    fun findAlbumIndex(albumIndex: Int): Int? {
        (0 .. fastAdapter.adapterItems.size - 1)
            .forEach {
                if (fastAdapter.getItem(it)!!.albumIndex == albumIndex) {
                    return it
                }
            }
        return null
    }

    /**
     * Does nothing when no album carries index n.
     */
    fun showAlbum(n: Int, animate: Boolean) {
        val position = findAlbumIndex(n)
        if (position != null) {
            Timber.d("showAlbum n: $n position: $position")
            recyclerView.scrollToPosition(position)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.albums_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val af = FastItemAdapter<AlbumItem>()
        // Filtering delegates to AlbumItem.test; the string template turns a null constraint into
        // the text "null".
        af.itemFilter.withFilterPredicate( { item: AlbumItem, constraint: CharSequence? -> item.test("$constraint") } )
        // Stable ids let RecyclerView keep item views across updates, so each AlbumItem needs a
        // distinct identifier.
        af.setHasStableIds(true)
        fastAdapter = af

        empty = view.findViewById<LinearLayout>(R.id.empty)
        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        activity.getAlbumLayout().also {
            rv.layoutManager = it.makeLayoutManager(activity)
        }
        rv.adapter = af
        rv.setHasFixedSize(true)
        recyclerView = rv

        val albumsPerPage = activity.getAlbumLayout().getAlbumsPerPage()
        // The snap helper keeps the albumsPerPage read here; a later preference change replaces
        // only the layout manager.
        AlbumsSnapHelper(albumsPerPage).attachToRecyclerView(recyclerView)

        // Loading starts only after fastAdapter and recyclerView are set, because the subscription
        // clears and fills the adapter.
        restartLoader()

        // Register for preference changes
        PreferenceManager.getDefaultSharedPreferences(activity)
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroyView() {
        // Cancel preference change listener
        PreferenceManager.getDefaultSharedPreferences(activity)
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        // Disposing stops the IO loop, which checks isDisposed between albums, and stops further
        // delivery to the adapter.
        loaderDisposable.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.albums_fragment, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (item.itemId == R.id.sortOrder) {
                SortOrderDialogFragment().show(fragmentManager, null)
                true
            } else {
                false
            }

    /**
     * Runs on an IO thread as the Observable's source. Each item gets its cursor position as
     * index, so numbering follows the query's sort order. Rows are skipped if the activity is no
     * longer a JukeboxActivity, and a failure is reported through onError only while still
     * subscribed.
     */
    fun generateAlbumItems(e: ObservableEmitter<AlbumItem>) {
        try {
            val searchString = (activity as JukeboxActivity).searchString
            // Resetting first means a failed query leaves albumCount at 0 and albumDigits at 2.
            albumCount = 0
            activity.contentResolver.query(TrackProvider.ALBUMS_URI, null, null, null, activity.albumSortOrder).use { albumCursor ->
                albumCount = albumCursor.count
                val albumIdColumn = albumCursor.getColumnIndex("_id")
                val albumArtistColumn = albumCursor.getColumnIndex("artist")
                val albumColumn = albumCursor.getColumnIndex("album")
                val albumArtColumn = albumCursor.getColumnIndex("album_art")
                // Checking disposal per row lets a newer restartLoader or onDestroy end the scan
                // early.
                while (albumCursor.moveToNext() && !e.isDisposed()) {
                    val id = albumCursor.getLong(albumIdColumn)
                    val albumArtistName = albumCursor.getString(albumArtistColumn)
                    val albumName = albumCursor.getString(albumColumn)
                    val albumArt = albumCursor.getString(albumArtColumn)
                    (activity as? JukeboxActivity)?.let {
                        AlbumItem(it, albumCursor.position, albumDigits, id, albumName, albumArtistName, albumArt).apply {
                            // Tracks are loaded here, off the main thread, filtered by the search
                            // string read once at the start.
                            loadTracks(activity.contentResolver, searchString)
                            e.onNext(this)
                        }
                    }
                }
                if (!e.isDisposed()) {
                    e.onComplete()
                }
            }
        } catch (ex: Exception) {
            if (!e.isDisposed()) {
                e.onError(ex)
            }
        }

    }

    fun restartLoader() {
        val startMs = System.currentTimeMillis()
        // The adapter is cleared when the new subscription starts; doOnTerminate runs after
        // completion or error and shows the empty view if no item arrived, while each delivered
        // item hides it.
        loaderDisposable.set(Observable.create(::generateAlbumItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ fastAdapter.clear() })
                .doOnTerminate( {
                    val elapsedMs = System.currentTimeMillis() - startMs
                    Timber.d("Found ${fastAdapter.getItemCount()} albums in $elapsedMs ms")
                    if (fastAdapter.itemCount == 0) {
                        empty.visibility = View.VISIBLE
                    }
                })
                .subscribe(
                        { item ->
                            fastAdapter.add(item)
                            empty.visibility = View.GONE
                        },
                        { error ->
                            Timber.e(error, "Exception while loading albums")
                        }
                ))
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Keys are matched by substring, so any key containing these names triggers. A per-page
        // change swaps the layout manager without reloading; a sort-order change reloads because
        // order comes from the query.
        if (key.contains("albumsPerPage")) {
            val albumLayout: AlbumLayout = activity.getAlbumLayout()
            recyclerView.layoutManager = albumLayout.makeLayoutManager(activity)
        } else if (key.contains("albumSortOrder")) {
            restartLoader()
        }
    }

}
