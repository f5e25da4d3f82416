/*
 * Shows an upgrade prompt for pro-only features; Go Pro calls launchUpgrade on the host activity,
 * while cancel only dismisses the dialog.
 */
package com.wellerio.android.jukebox.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.wellerio.android.jukebox.launchUpgrade

class FeatureNotAvailableDialogFragment : DialogFragment() {
    /**
     * Built from the fragment's activity, so it is only valid while the fragment is attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle("Upgrade to Pro")
                    .setMessage("This feature is only available in the pro version.")
                    .setPositiveButton("Go Pro", { _, _ -> activity.launchUpgrade() })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
}
