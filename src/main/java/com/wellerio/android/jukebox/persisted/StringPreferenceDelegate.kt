/*
 * Backs a nullable String property on a Context with a stored preference, using the key rewritten
 * by expandKey for both reads and writes.
 */
package com.wellerio.android.jukebox.persisted

import android.content.Context
import com.wellerio.android.jukebox.expandKey
import com.wellerio.android.jukebox.getDefaultSharedPreferences
import kotlin.reflect.KProperty

internal class StringPreferenceDelegate(val key: String, val defaultValue: String?) {
    operator fun getValue(thisRef: Context, property: KProperty<*>): String? {
        return thisRef.getDefaultSharedPreferences().getString(thisRef.expandKey(key), defaultValue)
    }

    operator fun setValue(thisRef: Context, property: KProperty<*>, value: String?) {
        // Passing null to putString removes the key, so the next read returns defaultValue.
        thisRef.getDefaultSharedPreferences().edit()
                .putString(thisRef.expandKey(key), value)
                .apply()
    }
}
