/*
 * Represents a track row that a search matches against the track name or the artist. It prints as
 * a 1-based, zero-padded track number, adding the artist when showArtist is set.
 */
package com.wellerio.android.jukebox.albums

import com.wellerio.android.jukebox.singles.Filterable
import com.wellerio.android.jukebox.singles.test

class TrackItem(val index: Int, val id: Long, val name: String, val artist: String) : Filterable {
    var showArtist: Boolean = false

    override fun test(searchString: String): Boolean {
        return name.test(searchString) || artist.test(searchString)
    }

    override fun toString(): String {
        // For example, index 4 and name "Intro" give "05 - Intro". With showArtist set and artist
        // "Band", it gives "05 - Intro (Band)".
        return if (showArtist) String.format("%02d - %s (%s)", index + 1, name, artist) else String.format(
            "%02d - %s",
            index + 1,
            name
        )
    }
}
