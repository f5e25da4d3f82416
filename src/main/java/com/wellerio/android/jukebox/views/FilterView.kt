package com.wellerio.android.jukebox.views

import android.content.Context
import android.support.v7.widget.SearchView

/**
 * The action bar's filter field. Its fair-weather listener hears every query text change and
 * submit; with none set they are dropped.
 */
class FilterView(context: Context) : SearchView(context) {
    var fairWeatherListener: OnQueryTextListener? = null
        set(value) {
            field = value
            setOnQueryTextListener(value)
        }
}
