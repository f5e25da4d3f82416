/*
 * An ArrayAdapter whose rows use the app's shared Roboto typeface. It lets the base adapter build
 * or reuse each row as usual, then sets the font on the result.
 */
package com.wellerio.android.jukebox.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.wellerio.android.jukebox.app.JukeyApp

open class RobotoArrayAdapter<T>(context: Context, resource: Int, objects: List<T>) :
        ArrayAdapter<T>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result = super.getView(position, convertView, parent)

        // The base view is only changed when it is a TextView; any other layout is returned as
        // built.
        if (result is TextView) {
            result.typeface = JukeyApp.ROBOTO
        }

        return result
    }
}
