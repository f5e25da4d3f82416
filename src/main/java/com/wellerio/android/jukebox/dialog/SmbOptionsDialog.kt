/*
 * Builds a settings dialog for an SMB share with host, path, username, password and an anonymous
 * flag, all read from and written back to properties on the hosting activity. The OK handler is
 * attached in onResume, so the dialog stays open while the share is checked. After saving the
 * fields, checkFileExists runs on an IO thread and uses buildUrl to form the URL. On success the
 * folder path goes to the track content provider and the dialog closes; on failure a second dialog
 * shows the error message.
 */
package com.wellerio.android.jukebox.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor
import com.wellerio.android.jukebox.getSmbAuth
import com.wellerio.android.jukebox.smbHost
import com.wellerio.android.jukebox.smbIsAnonymous
import com.wellerio.android.jukebox.smbPassword
import com.wellerio.android.jukebox.smbPath
import com.wellerio.android.jukebox.smbUsername
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jcifs.smb.SmbFile
import java.io.FileNotFoundException

class SmbOptionsDialog: DialogFragment(), CompoundButton.OnCheckedChangeListener
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = View.inflate(activity, R.layout.smb_options, null)
        mHost = v.findViewById(R.id.host)
        mPath = v.findViewById(R.id.path)
        mUsername = v.findViewById(R.id.user)
        mPassword = v.findViewById(R.id.password)
        mAnonCheckbox = v.findViewById(R.id.checkAnonymous)
        // The listener is set before the stored flag is applied, so a checked flag also disables
        // the username and password fields.
        mAnonCheckbox.setOnCheckedChangeListener(this)
        mAnonCheckbox.isChecked = activity.smbIsAnonymous
        mHost.setText(activity.smbHost)
        mPath.setText(activity.smbPath)
        mPassword.setText(activity.smbPassword)
        mUsername.setText(activity.smbUsername)

        // OK gets a null listener here and its real handler in onResume; the default handler would
        // close the dialog before the check finishes.
        return AlertDialog.Builder(activity).setTitle("Options")
                .setView(v).setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create()

    }
    private lateinit var mHost: EditText
    private lateinit var mPath: EditText
    private lateinit var mUsername: EditText
    private lateinit var mPassword: EditText
    private lateinit var mAnonCheckbox: CheckBox

    // Does network I/O, so it must run off the main thread. A missing host or path, or a share
    // that does not exist, throws FileNotFoundException, which reaches the error branch in
    // onResume.
    fun checkFileExists(): SmbFile {
        val host = activity.smbHost ?: throw FileNotFoundException("Invalid SMB options!")
        val path = activity.smbPath ?: throw FileNotFoundException("Invalid SMB options!")
        val url = buildUrl(host, path)
        val auth = activity.getSmbAuth()
        val file = SmbFile(url, auth)
        if (!file.exists()) {
            throw FileNotFoundException("File Not Found: host: " + path)
        }

        return file
    }

    fun buildUrl(host: String, path: String): String {
        val sb = StringBuilder()
        sb.append("smb://")
        sb.append(host)
        if (!path.startsWith("/"))
            sb.append("/")

        sb.append(path)
        if (!path.endsWith("/"))
            sb.append("/")

        return sb.toString()
    }

    override fun onResume() {
        super.onResume()

        // Buttons of an AlertDialog can only be fetched once it is shown, which has happened by
        // onResume.
        with (dialog as AlertDialog) {
            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The fields are saved before the check, so they are kept even when the connection
                // fails.
                activity.smbHost = mHost.editableText.toString()
                // Windows-style separators become SMB URL separators, e.g. "music\rock" becomes
                // "music/rock".
                activity.smbPath = mPath.editableText.toString().replace('\\', '/', true)
                activity.smbPassword = mPassword.editableText.toString()
                activity.smbUsername = mUsername.editableText.toString()

                Observable.fromCallable(this@SmbOptionsDialog::checkFileExists)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ smbFile ->
                            with(activity.contentResolver) {
                                // The provider is told which folder to load, using the verified
                                // file's path.
                                call(TrackProvider.CONTENT_URI,
                                        TrackProviderCallProcessor.CALL_LOAD_SMB_FOLDER,
                                        smbFile.path, null)
                            }
                            this@SmbOptionsDialog.dismiss()
                        }) { t ->
                            with(object : DialogFragment() {
                                override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                                    return AlertDialog.Builder(activity)
                                            .setTitle("Failed to connect")
                                            .setMessage(t.message)
                                            .setPositiveButton("Close", null).create()
                                }
                            }) {
                                show(this@SmbOptionsDialog.fragmentManager, null)
                            }
                        }

            }
        }
    }

    /** Checkbox for "anonymous" SMB */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Saves the flag as soon as it changes, and username and password are disabled while
        // anonymous access is on.
        activity.smbIsAnonymous = isChecked
        mUsername.isEnabled = !isChecked
        mPassword.isEnabled = !isChecked
    }
}
