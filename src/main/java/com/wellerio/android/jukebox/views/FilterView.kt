package com.wellerio.android.jukebox.views

import android.content.Context
import android.support.v7.widget.SearchView

/**
 * The action bar's filter field.
 */
class FilterView(context: Context) : SearchView(context)
