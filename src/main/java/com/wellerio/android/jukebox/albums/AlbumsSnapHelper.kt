/*
 * A snap helper for paged album lists. findSnapView picks the visible child that starts a page.
 * calculateDistanceToFinalSnap returns that child's decorated left and top offsets, so scrolling
 * by them brings its edge to zero.
 */
package com.wellerio.android.jukebox.albums

import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View

class AlbumsSnapHelper(val albumsPerPage: Int) : LinearSnapHelper() {

	override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager,
	                                          targetView: View): IntArray? {
		val out = IntArray(2)
		if (layoutManager.canScrollHorizontally()) {
			out[0] = layoutManager.getDecoratedLeft(targetView)
		} else {
			out[0] = 0
		}
		if (layoutManager.canScrollVertically()) {
			out[1] = layoutManager.getDecoratedTop(targetView)
		} else {
			out[1] = 0
		}
		return out
	}

	// Snap to the first album of a page that is nearest to the left edge
	override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
		// A page starts where the position is a multiple of albumsPerPage: with 4 per page, that
		// is 0, 4, 8. The smallest absolute left offset wins, and the result is null if no such
		// child is attached.
		return (0 until layoutManager.childCount)
				.map { i -> layoutManager.getChildAt(i)!! }
				.filter { v -> layoutManager.getPosition(v) % albumsPerPage == 0 }
				.minBy { v -> Math.abs(layoutManager.getDecoratedLeft(v)) }
	}
}
