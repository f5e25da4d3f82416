/*
 * Ad hooks that do nothing: no ad view is built, destroy ignores its view and no interstitial
 * appears.
 */
package com.wellerio.android.jukebox.activity

import android.app.Activity
import android.view.View

/** Dummy implementations */
object AdFactory {
    fun makeAdView(activity: Activity): View? { return null }
    fun destroyAdView(view: View?) {}
    fun showInterstitialAd(activity: JukeboxActivity) {}
}
