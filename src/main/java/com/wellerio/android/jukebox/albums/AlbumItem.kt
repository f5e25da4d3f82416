/*
 * An adapter item for one album that holds the album's metadata and its tracks, binds itself to an
 * AlbumView and answers search filtering. loadTracks fills trackList from the track provider,
 * matching the album id and the search text. test then matches the search against the album name,
 * the artist or any loaded track, so tracks only count once loadTracks has run. The item
 * identifier is the album id, so the adapter tells items apart by album.
 */
package com.wellerio.android.jukebox.albums

import android.content.ContentResolver
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.singles.Filterable
import com.wellerio.android.jukebox.singles.test
import com.wellerio.android.jukebox.views.AlbumView
import com.mikepenz.fastadapter.items.AbstractItem
import timber.log.Timber
import java.util.LinkedList

class AlbumItem(val jukeboxActivity: JukeboxActivity,
		val albumIndex: Int, val albumDigits: Int,
		val albumId: Long, val albumName: String?, val artistName: String?, val albumArt: String?):
		AbstractItem<AlbumItem, AlbumView>(), Filterable {
	/**
	 * Rebuilt in full by each loadTracks call, in the order of the cursor rows.
	 */
	val trackList = LinkedList<TrackItem>()

	init {
		withIdentifier(albumId)
	}

	fun loadTracks(contentResolver: ContentResolver, searchString: String) {
		// Clearing first makes a repeat call replace the tracks rather than append to them.
		trackList.clear()
		// The same search text fills all three placeholders, wrapped in % so a match anywhere in
		// the album, artist or title keeps the row.
		contentResolver.query(TrackProvider.TRACKS_URI, null,
				"album_id=" + albumId + " AND (album LIKE ? OR artist LIKE ? OR title LIKE ? )",
				arrayOf("%$searchString%", "%$searchString%", "%$searchString%"), null)
				.use { cursor ->
					val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
					val nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
					val artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
					var prevArtist: String? = null
					var showArtists = false
					while (cursor.moveToNext()) {
						val trackArtist = cursor.getString(artistColumn)
						// Set once two consecutive rows differ. For artists A, A, B it turns true
						// at the third row.
						if (prevArtist != null && prevArtist != trackArtist) {
							showArtists = true
						}
						prevArtist = trackArtist
						// Zero-based row position within this album's query result.
						val trackIndex = cursor.position
						val trackId = cursor.getLong(idColumn)
						val trackName = cursor.getString(nameColumn)
						trackList.add(TrackItem(trackIndex, trackId, trackName, trackArtist))
					}
					// Albums with more than one artist show the artist on every track
					if (showArtists) {
						for (t in trackList) {
							t.showArtist = true
						}
					}
				}
	}

	override fun getType() = R.id.album_item

	override fun getLayoutRes() = R.layout.album_view

	override fun getViewHolder(v: View) = AlbumView(v)

	override fun bindView(holder: AlbumView, payloads: List<Any>?) {
		Timber.d("bindView: " + albumId)
		super.bindView(holder, payloads)
		// Read at bind time, so a rebind picks up the activity's current search.
		val searchString = jukeboxActivity.searchString
		holder.bind(this, searchString)
	}

	override fun unbindView(holder: AlbumView?) {
		super.unbindView(holder)
		holder?.unbind()
	}

	/**
	 * An empty search matches every album.
	 */
	fun albumInfoMatches(searchString: String): Boolean {
		return TextUtils.isEmpty(searchString) ||
				albumName.test(searchString) ||
				artistName.test(searchString)
	}

	/**
	 * Track matches only see tracks from the most recent loadTracks call.
	 */
	override fun test(searchString: String): Boolean {
		return albumInfoMatches(searchString) ||
				(trackList.any { it.test(searchString) })
	}

}
