/*
 * Declares app settings as Context extension properties, each backed by a typed delegate that is
 * given a string key and a default value, plus helpers that read screen configuration, SMB
 * credentials and system services. The album-layout properties compute their default from screen
 * size when the delegate is given a lambda rather than a constant. getAlbumLayout reads the
 * current orientation and the matching per-orientation property, then turns that stored ordinal
 * into an AlbumLayout.
 */
package com.wellerio.android.jukebox

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.preference.PreferenceManager
import android.view.WindowManager

import com.wellerio.android.jukebox.albums.AlbumLayout
import com.wellerio.android.jukebox.persisted.BooleanPreferenceDelegate
import com.wellerio.android.jukebox.persisted.IntegerPreferenceDelegate
import com.wellerio.android.jukebox.persisted.LongPreferenceDelegate
import com.wellerio.android.jukebox.persisted.StringPreferenceDelegate

import jcifs.smb.NtlmPasswordAuthentication

var Context.dataSource: Int by IntegerPreferenceDelegate("dataSource", 0)

var Context.albumSortOrder: String? by StringPreferenceDelegate("albumSortOrder", null)

var Context.accountName: String? by StringPreferenceDelegate("accountName", null)

var Context.singlesMode: Boolean by BooleanPreferenceDelegate("singlesMode", false)

var Context.lastWhatsNew: Int by IntegerPreferenceDelegate("lastWhatsNew", 0)

var Context.isRandomizeEnabled: Boolean by BooleanPreferenceDelegate("randomPlay", false)

var Context.isNumbersEnabled: Boolean by BooleanPreferenceDelegate("numbersEnabled", false)

var Context.isAlphaKeyboardEnabled: Boolean by BooleanPreferenceDelegate("alphaKeyboardEnabled", false)

var Context.isLoading: Boolean by BooleanPreferenceDelegate("isLoading", false)

var Context.credits: Int by IntegerPreferenceDelegate("credits", 2)

var Context.screenSaverTimeout: Int by IntegerPreferenceDelegate("screenSaverTimeout", 0)

var Context.smbIsAnonymous: Boolean by BooleanPreferenceDelegate("smb.isAnonymous", true)

var Context.smbHost: String? by StringPreferenceDelegate("smb.host", null)

var Context.smbPath: String? by StringPreferenceDelegate("smb.path", null)

var Context.smbPassword: String? by StringPreferenceDelegate("smb.password", null)

var Context.smbUsername: String? by StringPreferenceDelegate("smb.username", null)

var Context.loadPath: String? by StringPreferenceDelegate("loadPath", null)

var Context.spotifyToken: String? by StringPreferenceDelegate("spotifyToken", null)

var Context.spotifyExpiration: Long by LongPreferenceDelegate("spotifyExpiration", 0)

/**
 * The default lambda runs with the Context as its receiver, which is why isTablet() needs no
 * explicit receiver; a large or xlarge screen defaults to the FOUR layout's ordinal, any smaller
 * one to ONE's.
 */
var Context.albumsPerPageLandscape: Int by IntegerPreferenceDelegate("albumsPerPageLandscape") {
  if (isTablet()) AlbumLayout.FOUR.ordinal else AlbumLayout.ONE.ordinal
}

var Context.albumsPerPagePortrait: Int by IntegerPreferenceDelegate("albumsPerPagePortrait") {
  if (isTablet()) AlbumLayout.TWO_VERTICAL.ordinal else AlbumLayout.ONE.ordinal
}

/**
 * Prefixes the key with the package name, so "credits" in package com.wellerio.android.jukebox
 * becomes "com.wellerio.android.jukebox.credits".
 */
fun Context.expandKey(key: String): String {
  return "$packageName.$key"
}

/**
 * The anonymous flag defaults to true, so the shared ANONYMOUS constant is returned until it is
 * turned off; otherwise host, user name and password are read fresh on each call.
 */
fun Context.getSmbAuth(): NtlmPasswordAuthentication {
  return if (smbIsAnonymous) NtlmPasswordAuthentication.ANONYMOUS
  else NtlmPasswordAuthentication(smbHost, smbUsername, smbPassword)
}

@Suppress("NOTHING_TO_INLINE")
inline fun Context.launchUpgrade() {
  val uri = Uri.parse("market://details?id=com.wellerio.android.jukebox")
  val intent = Intent(Intent.ACTION_VIEW, uri)
  startActivity(intent)
}

fun Context.isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Masks off all screenLayout bits except the size class, so the ordered SIZE constants can be
 * compared with >= below.
 */
fun Context.getScreenCategory(): Int = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

fun Context.isXLarge(): Boolean = getScreenCategory() >= Configuration.SCREENLAYOUT_SIZE_XLARGE

fun Context.isTablet(): Boolean = getScreenCategory() >= Configuration.SCREENLAYOUT_SIZE_LARGE


@Suppress("NOTHING_TO_INLINE")
inline fun Context.getDefaultSharedPreferences() = PreferenceManager.getDefaultSharedPreferences(this)

@Suppress("NOTHING_TO_INLINE")
inline fun Context.getAlbumLayout(): AlbumLayout =
  AlbumLayout.fromInt(if (isLandscape()) albumsPerPageLandscape else albumsPerPagePortrait)

fun Context.getWindowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
