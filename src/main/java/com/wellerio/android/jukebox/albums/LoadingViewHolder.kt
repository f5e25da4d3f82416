/*
 * Holds a loading row's progress bar, count text and album art view, found once from the item view
 * and then updated in place by setter calls.
 */
package com.wellerio.android.jukebox.albums

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.wellerio.android.jukebox.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView: TextView = itemView.findViewById<TextView>(R.id.textView)
    val progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    val albumArt: ImageView = itemView.findViewById<ImageView>(R.id.album_art)

    /**
     * A non-null fraction is mapped onto a 0 to 1000 scale with truncation, so 0.4237 becomes 423.
     * A null value switches the bar to indeterminate.
     */
    fun setProgress(progress: Float?) {
        if (progress != null) {
            progressBar.isIndeterminate = false
            progressBar.max = 1000
            progressBar.progress = (progress * 1000f).toInt()
        } else {
            progressBar.isIndeterminate = true
        }
    }

    fun setCounts(albumCount: Int, trackCount: Int) {
        textView.text = "Albums: ${albumCount}\nTracks: ${trackCount}"
    }

    fun setAlbumArt(path: String) {
        // Animation is turned off, so each new art path replaces the image without a fade.
        Glide.with(itemView.context).load(path).apply(RequestOptions().dontAnimate()).into(albumArt)
    }
}
