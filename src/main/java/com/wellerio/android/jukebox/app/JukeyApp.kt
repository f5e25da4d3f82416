/*
 * Loads two typefaces from the app's assets once at startup and keeps them in companion fields,
 * which other code may read only after onCreate has run.
 */
package com.wellerio.android.jukebox.app

import android.graphics.Typeface
import android.support.multidex.MultiDexApplication

class JukeyApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        LCD = Typeface.createFromAsset(assets, "fonts/lcd.ttf")
        ROBOTO = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf")
    }

    companion object {
        lateinit var LCD: Typeface
        lateinit var ROBOTO: Typeface
    }
}
