/*
 * Caches the artist and both track text views of one card row so binding needs no repeated
 * lookups.
 */
package com.wellerio.android.jukebox.singles

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.wellerio.android.jukebox.R

class SingleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val artist: TextView = itemView.findViewById<TextView>(R.id.artist)
    val a: TextView = itemView.findViewById<TextView>(R.id.A)
    val b: TextView = itemView.findViewById<TextView>(R.id.B)
    /**
     * The row's root view must be a CardView, or this cast throws.
     */
    val cardView = itemView as CardView
}
