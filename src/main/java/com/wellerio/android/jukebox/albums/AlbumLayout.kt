/*
 * Page layouts for the album grid, each with a column and row count. Albums per page is their
 * product, so FOUR gives 4. fromInt clamps out-of-range ordinals to the first or last entry.
 */
package com.wellerio.android.jukebox.albums

import android.content.Context
import android.support.v7.widget.GridLayoutManager

enum class AlbumLayout(val columnCount: Int, val rowCount: Int, val label: String) {
	ONE(1, 1, "1 per page"),
	TWO_HORIZONTAL(2, 1, "Horizontal: 2 per page"),
	TWO_VERTICAL(1, 2, "Vertical: 2 per page"),
	FOUR(2, 2, "Grid: 2 x 2");

	fun getAlbumsPerPage(): Int {
		return columnCount * rowCount
	}

	fun makeLayoutManager(context: Context): GridLayoutManager {
		return SplitGridLayoutManager(context, rowCount, columnCount)
				.apply { setAutoMeasureEnabled(false) }
	}

	override fun toString(): String {
		return label
	}

	companion object {

		fun fromInt(n: Int): AlbumLayout {
			return values()[n.coerceIn(values().indices)]
		}
	}

}
