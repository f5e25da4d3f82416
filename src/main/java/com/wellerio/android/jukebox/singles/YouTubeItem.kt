package com.wellerio.android.jukebox.singles

import android.view.View
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.views.AlbumArtHolder
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * One video of a YouTube playlist, shown by its thumbnail and title; a tap adds it to the end of
 * the queue.
 */
class YouTubeItem(val activity: JukeboxActivity, val id: Long, val title: String?, val albumArtUrl: String?) :
        AbstractItem<YouTubeItem, AlbumArtHolder>(), Filterable {

    override fun getType() = R.id.youtube_item

    override fun getLayoutRes() = R.layout.album_art

    override fun getViewHolder(v: View) = AlbumArtHolder(v)

    override fun bindView(holder: AlbumArtHolder, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        // The holder is rebound fully on each bind, art, title and click listener, since holders
        // are reused across items.
        holder.bind(albumArtUrl, title, null, false)
        holder.itemView.setOnClickListener { activity.enqueueSong(id, false) }
    }

    /**
     * unbindView is the holder's counterpart to bind when the row is recycled. holder may be null
     * here, hence the safe call.
     */
    override fun unbindView(holder: AlbumArtHolder?) {
        super.unbindView(holder)
        holder?.unbind()
    }

    /**
     * Filtering looks at the title only. The title may be null and is passed as it is.
     */
    override fun test(text: String) = title.test(text)
}
