/*
 * Asks for one runtime permission at a time and reacts to the user's answer. checkPermission
 * returns true when the permission is already held or the device predates runtime permissions.
 * Otherwise it starts the system request and returns false. The answer later arrives through
 * onRequestPermissionsResult, which the activity must forward with the same request code.
 */
package com.wellerio.android.jukebox.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat

import com.wellerio.android.jukebox.dialog.MusicSourceSelector

class PermChecker(val activity: Activity) {
    fun checkPermission(permission: String, requestCode: Int): Boolean {
        // Below API 23 permissions are granted at install time, so the check is skipped and true
        // is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity,
                        arrayOf(permission),
                        requestCode)

                // False means the request is still pending, not that it was refused.
                return false
            }
        }
        return true
    }
    fun onRequestPermissionsResult(requestCode: Int,
                                   permissions: Array<out String>,
                                   grantResults: IntArray) {
        // An empty result means the request was interrupted, so neither branch runs.
        if (grantResults.isNotEmpty()) {
            // RC_GET_ACCOUNTS starts the YouTube source when granted and does nothing on denial;
            // any other code recreates the activity on grant and finishes it on denial.
            if (requestCode == JukeboxActivity.RC_GET_ACCOUNTS) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MusicSourceSelector.youTubeRunnable(activity).run()
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.recreate()
            } else {
                activity.finish()
            }
        }
    }
}
