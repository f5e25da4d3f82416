package com.wellerio.android.jukebox.content.database

import android.provider.BaseColumns

/**
 * Columns shared by the track and album tables, on top of _ID.
 */
interface SharedColumns : BaseColumns {
    companion object {
        /** URI of this track. */
        val URI = "uri"
    }
}
