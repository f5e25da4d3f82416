/*
 * Shows the content provider's tracks as a grid, loaded off the main thread into a FastAdapter.
 * restartLoader picks a generator from the data source: YouTube mode emits one item per track
 * ordered by title, and every other mode pairs tracks sorted by artist and title into two-sided
 * singles. Each load replaces the previous one through a SerialDisposable, clears the adapter
 * first and shows the empty view when nothing arrives. Changing a preference whose key contains
 * "dataSource" reloads, and onResume reapplies the activity's search string as the filter.
 */
package com.wellerio.android.jukebox.singles

import android.app.Fragment
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.albums.TrackItem
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.dataSource
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SinglesFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    lateinit var recyclerView: RecyclerView
    lateinit var empty: View
    lateinit var fastAdapter: FastItemAdapter<AbstractItem<*, *>>
    /**
     * Holds only the current load; setting a new disposable disposes the old one, so two loads
     * never add items at the same time.
     */
    private val loaderDisposable = SerialDisposable()


    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View {
        return inflater.inflate(R.layout.singles_fragment, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fastAdapter = FastItemAdapter()
        // While a filter is active, only Filterable items whose test accepts the constraint stay
        // visible; any other item type is hidden.
        fastAdapter.itemFilter
                .withFilterPredicate { item, constraint ->
                    if (item is Filterable) {
                        return@withFilterPredicate item.test(constraint.toString())
                    }
                    return@withFilterPredicate false
                }
        empty = view.findViewById<LinearLayout>(R.id.empty)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val layoutManager = GridLayoutManager(activity,
                recyclerView.resources.getInteger(R.integer.singles_columns))
        layoutManager.isAutoMeasureEnabled = false
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = fastAdapter
        recyclerView.setHasFixedSize(true)
        this.recyclerView = recyclerView
        // The first load runs before the listener is registered, so only later data source changes
        // trigger reloads.
        restartLoader()

        // listen for changes of the preference data source
        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The list is filtered again with the activity's current search text each time the
        // fragment resumes.
        fastAdapter.filter(searchString)
    }

    override fun onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(this)
        // Only the running load is disposed; the SerialDisposable stays usable, so a view created
        // again from the back stack loads anew.
        loaderDisposable.set(null)
        super.onDestroyView()
    }

    /**
     * Requires the host activity to be a JukeboxActivity; the cast throws otherwise.
     */
    val searchString: String
        get() = (activity as JukeboxActivity).searchString

    /**
     * Runs on the io scheduler once subscribed and emits one item per track in title order.
     */
    fun generateYouTubeItems(e: ObservableEmitter<in YouTubeItem>) {
        activity.contentResolver.query(TrackProvider.TRACKS_URI, null,
                null, null, "title ASC")
                .use { cursor ->
                    Timber.d("Converting cursor rows to YouTubeItem: ${cursor.count}")
                    val idIndex = cursor.getColumnIndex("_id")
                    val titleIndex = cursor.getColumnIndex("title")
                    val albumArtIndex = cursor.getColumnIndex("album_art")
                    // Disposal is checked before each row, so a load replaced by restartLoader
                    // stops reading early.
                    while (cursor.moveToNext() && !e.isDisposed) {
                        val id = cursor.getLong(idIndex)
                        val title = cursor.getString(titleIndex)
                        val albumArtUrl = cursor.getString(albumArtIndex)
                        val item = YouTubeItem(activity as JukeboxActivity, id, title, albumArtUrl)
                        e.onNext(item)
                    }
                }
        if (!e.isDisposed) {
            e.onComplete()
        }
    }

    /**
     * Groups consecutive tracks by the same artist into pairs. For rows (A,x), (A,y), (A,z), (B,w)
     * it emits [x,y], then [z] alone because B differs, then [w] after the loop.
     */
    fun generateItems(e: ObservableEmitter<in SinglesItem>) {
        activity.contentResolver.query(TrackProvider.TRACKS_URI, null,
                null, null, "artist ASC, title ASC")
                .use { cursor ->
                    Timber.d("Converting cursor rows to singles: ${cursor.count}")
                    val idIndex = cursor.getColumnIndex("_id")
                    val titleIndex = cursor.getColumnIndex("title")
                    val artistIndex = cursor.getColumnIndex("artist")
                    // Holds a single that has only its A side so far, or null when nothing is
                    // pending.
                    var item: SinglesItem? = null
                    while (cursor.moveToNext() && !e.isDisposed) {
                        val id = cursor.getLong(idIndex)
                        val artist = cursor.getString(artistIndex)
                        val title = cursor.getString(titleIndex)
                        val track = TrackItem(-1, id, title, artist)
                        when (item) {
                            null -> {
                                item = SinglesItem(activity as JukeboxActivity, track, null)
                            }
                            else -> {
                                // A matching artist completes the pair. Otherwise the pending
                                // single is emitted with no B side and the current track starts a
                                // new one.
                                if (item.trackA.artist == artist) {
                                    item.trackB = track
                                    e.onNext(item)
                                    item = null
                                } else {
                                    e.onNext(item)
                                    item = SinglesItem(activity as JukeboxActivity, track, null)
                                }
                            }
                        }
                    }
                    // Flushes a final single whose track had no partner.
                    if (item != null) {
                        if (!e.isDisposed) {
                            e.onNext(item)
                        }
                    }
                }
        if (!e.isDisposed) {
            e.onComplete()
        }
    }

    fun createAdapterObservable(): Observable<AbstractItem<*, *>> {
        // data source 4 loads YouTube items
        return if (activity.dataSource == TrackProvider.DATA_SOURCE_YOUTUBE) {
            // Observable.create runs the generator on subscription, which subscribeOn moves to the
            // io scheduler.
            Observable.create(this::generateYouTubeItems)
        } else {
            Observable.create(this::generateItems)
        }
    }

    fun restartLoader() {
        val startTime = System.currentTimeMillis()
        val disposable = createAdapterObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    val elapsedTime = System.currentTimeMillis() - startTime
                    Timber.d("Found ${fastAdapter.itemCount} singles in $elapsedTime ms")
                    if (fastAdapter.itemCount == 0) {
                        empty.setVisibility(View.VISIBLE)
                    }
                }.doOnSubscribe {
                    fastAdapter.clear()
                }.subscribe({
                    // Each item is added on the main thread, and the empty view is hidden as soon
                    // as anything arrives.
                    fastAdapter.add(it)
                    empty.setVisibility(View.GONE)
                }, {
                    // Errors are only logged; doOnTerminate still shows the empty view if no items
                    // were added.
                    Timber.e(it, "Exception while loading tracks")
                })

        // Disposes the previous load, which stops its generator at the next row check.
        loaderDisposable.set(disposable)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Matches by substring, so any key containing "dataSource" reloads the list.
        if (key.contains("dataSource")) {
            restartLoader()
        }
    }
}
