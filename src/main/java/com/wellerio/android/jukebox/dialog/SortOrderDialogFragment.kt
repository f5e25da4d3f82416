/*
 * Shows the album sort labels as a single-choice list and saves the chosen order to the activity's
 * albumSortOrder when OK is pressed. Row taps only record the choice, and Cancel has no listener,
 * so it leaves the stored order unchanged.
 */
package com.wellerio.android.jukebox.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.wellerio.android.jukebox.albumSortOrder
import com.wellerio.android.jukebox.content.TrackProvider

class SortOrderDialogFragment: DialogFragment(), DialogInterface.OnClickListener
{
    // Labels and orders both come from the same map, so a row index in keys matches the same
    // position in values.
    private val keys = TrackProvider.ALBUM_SORT_MAP.keys.toTypedArray()
    private var selectedOrder: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val orders = TrackProvider.ALBUM_SORT_MAP.values
        // Gives -1 when the current order is not among the values, so no row starts selected.
        val idx = orders.indexOf(activity.albumSortOrder)
        selectedOrder = activity.albumSortOrder
        return AlertDialog.Builder(activity)
                .setTitle("Sort Order")
                .setSingleChoiceItems(keys, idx, this)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, this)
                .create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Pressing OK with no row tapped keeps the current order.
            activity.albumSortOrder = selectedOrder
        } else {
            // Row taps give indexes from 0 up, while button codes are negative, so this check only
            // lets real rows through.
            if (which in 0..(keys.size -1)) {
                selectedOrder = TrackProvider.ALBUM_SORT_MAP[keys[which]]
            }
        }
    }
}
