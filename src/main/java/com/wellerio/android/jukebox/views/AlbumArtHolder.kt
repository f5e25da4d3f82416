/*
 * View holder for an album tile that shows album and artist text until the cover image loads. bind
 * makes the text visible. If a URI is given, bind starts a Glide load with this holder as
 * listener; otherwise it clears the image and paints the view black. A successful load hides the
 * text through onResourceReady. A failed load leaves the text visible over the black error
 * drawable. unbind cancels the load and empties the text so the holder can be recycled.
 */
package com.wellerio.android.jukebox.views

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.wellerio.android.jukebox.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Implementing RequestListener lets the holder react when its own image load finishes.
 */
class AlbumArtHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView),
    RequestListener<Drawable?> {
    val albumArt = itemView.findViewById<ImageView>(R.id.albumViewImage)
    val artistText = itemView.findViewById<TextView>(R.id.album_art_artist)
    val albumText = itemView.findViewById<TextView>(R.id.album_art_album)

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
        // Returning false lets Glide apply the black error drawable; the text stays visible
        // because nothing hides it.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?,
                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        /* Hide album/artist text while albumArt is shown: */
        albumText.visibility = View.GONE
        artistText.visibility = View.GONE
        // Returning false lets Glide put the drawable into albumArt as usual.
        return false
    }

    fun bind(artworkUri: String?, album: String?, artist: String?, crossfade: Boolean) {
        /* Show album/artist text while albumArt is loading: */
        albumText.text = album
        // The text must be made visible again because a recycled holder may still have it hidden
        // from an earlier successful load.
        albumText.visibility = View.VISIBLE
        artistText.text = artist
        artistText.visibility = View.VISIBLE

        if (artworkUri != null) {
            // With crossfade the image fades in; with dontTransition it replaces the placeholder
            // immediately.
            val transition =
                if (crossfade) DrawableTransitionOptions.withCrossFade()
                else DrawableTransitionOptions().dontTransition()
            Glide.with(itemView.context)
                .load(artworkUri)
                .apply(
                    RequestOptions()
                        .placeholder(R.color.black)
                        .error(R.color.black))
                .listener(this)
                .transition(transition)
                .into(albumArt)
        } else {
            // Clearing cancels any earlier load on this recycled view, so a late image from
            // another item cannot appear here.
            Glide.with(itemView.context).clear(albumArt)
            albumArt.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.black))
        }
    }

    fun unbind() {
        // Visibility is not restored here; the next bind makes the text visible again.
        Glide.with(itemView.context).clear(albumArt)
        albumText.text = null
        artistText.text = null
    }
}
