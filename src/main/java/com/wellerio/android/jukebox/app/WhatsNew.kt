/*
 * Shows a dialog with the text of the whats_new.txt asset when the installed version code is
 * higher than the stored lastWhatsNew value. check compares the two and shows the fragment under
 * the tag "new". While building its dialog, the fragment writes the current version code back to
 * lastWhatsNew, so later calls to check find nothing newer for that version.
 */
package com.wellerio.android.jukebox.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.lastWhatsNew
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import timber.log.Timber

object WhatsNew {
    fun getVersionCode(context: Context): Int {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Returned when the package lookup fails, so check then shows nothing unless lastWhatsNew
        // is below -1.
        return -1
    }

    fun check(activity: Activity) {
        if (getVersionCode(activity) > activity.lastWhatsNew
                && activity.fragmentManager.findFragmentByTag("new") == null)
            WhatsNewDialogFragment().show(activity.fragmentManager, "new")
    }

    class WhatsNewDialogFragment : DialogFragment() {

        fun getText(): CharSequence {
            try {
                val buf = StringBuilder()
                val input = activity.assets.open("whats_new.txt")
                val reader = BufferedReader(InputStreamReader(input, "UTF-8"))
                while (true) {
                    // readLine returns null at end of stream, which ends the loop, and it strips
                    // line endings, so each line gets a newline added back.
                    val str = reader.readLine() ?: break
                    buf.append(str).append("\n")
                }
                reader.close()
                return buf.toString()
            } catch (e: IOException) {
                // On a read error the dialog shows this fixed message in place of the file text.
                return "There was a problem reading the whats_new file."
            }

        }

        override fun onCreateDialog(savedState: Bundle?): Dialog {
            val versionCode = WhatsNew.getVersionCode(activity)
            Timber.d("Storing versionCode: %d", versionCode)
            // Saved as soon as the dialog is built, before the user taps OK, so closing the dialog
            // in any way counts as having seen it.
            activity.lastWhatsNew = versionCode
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(getText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
        }
    }
}
