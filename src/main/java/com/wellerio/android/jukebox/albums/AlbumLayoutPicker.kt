/*
 * A dialog that lists each AlbumLayout by its label. Picking one stores its ordinal in the
 * activity's landscape or portrait setting, depending on the current orientation, which the title
 * also shows. Cancel closes the dialog without changing anything.
 */
package com.wellerio.android.jukebox.albums

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.wellerio.android.jukebox.isLandscape
import com.wellerio.android.jukebox.albumsPerPageLandscape
import com.wellerio.android.jukebox.albumsPerPagePortrait

class AlbumLayoutPicker : DialogFragment(), DialogInterface.OnClickListener {

	val title: String
		get() {
			return "Album Layout " + if (activity.isLandscape()) "(Landscape)" else "(Portrait)"
		}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		return AlertDialog.Builder(activity)
				.setNegativeButton(android.R.string.cancel, null)
				.setTitle(title)
				.setItems(AlbumLayout.values().map { c -> c.toString() }.toTypedArray(), this)
				.create()
	}

	private fun setLayout(albumLayout: AlbumLayout) {
		if (activity.isLandscape()) {
			// The ordinal is stored rather than the enum, and AlbumLayout.fromInt turns it back
			// into a layout.
			activity.albumsPerPageLandscape = albumLayout.ordinal
		} else {
			activity.albumsPerPagePortrait = albumLayout.ordinal
		}
	}

	override fun onClick(dialog: DialogInterface, which: Int) {
		// Ignores any index outside the enum's range.
		if (AlbumLayout.values().indices.contains(which)) {
			setLayout(AlbumLayout.values()[which])
		}
	}
}
