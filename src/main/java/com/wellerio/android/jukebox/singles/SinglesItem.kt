package com.wellerio.android.jukebox.singles

import android.view.View
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.albums.TrackItem
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * One record of the singles grid: an A side and, when the artist has another track, a B side.
 * Tapping a side adds that track to the end of the queue.
 */
class SinglesItem(val activity: JukeboxActivity, val trackA: TrackItem, var trackB: TrackItem?) :
        AbstractItem<SinglesItem, SingleViewHolder>(), Filterable {

    override fun getType() = R.id.singles_item

    override fun getLayoutRes() = R.layout.single_item

    override fun getViewHolder(v: View) = SingleViewHolder(v)

    override fun bindView(holder: SingleViewHolder, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        holder.artist.text = trackA.artist
        holder.a.text = "A: ${trackA.name}"
        // Listeners are set on every bind, because a recycled holder still carries the listener of
        // the item it showed before.
        holder.a.setOnClickListener { activity.enqueueSong(trackA.id, false) }
        val b = trackB
        // A single with no B side hides that button. Setting the text to null clears what a
        // recycled holder showed.
        holder.b.visibility = if (b == null) View.GONE else View.VISIBLE
        holder.b.text = b?.let { "B: ${it.name}" }
        // b is a local copy of the mutable trackB. The listener therefore queues the side that was
        // bound, even if trackB changes later.
        holder.b.setOnClickListener { if (b != null) activity.enqueueSong(b.id, false) }
    }

    /**
     * The record matches when either side matches. A missing B side never matches.
     */
    override fun test(text: String) = trackA.test(text) || trackB?.test(text) == true
}
