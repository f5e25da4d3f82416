/*
 * Backs a Boolean property on a Context with a stored preference, reading and writing under the
 * same key rewritten by expandKey.
 */
package com.wellerio.android.jukebox.persisted

import android.content.Context
import com.wellerio.android.jukebox.expandKey
import com.wellerio.android.jukebox.getDefaultSharedPreferences
import kotlin.reflect.KProperty

internal class BooleanPreferenceDelegate(val key: String, val defaultValue: Boolean) {
    operator fun getValue(thisRef: Context, property: KProperty<*>): Boolean {
        return thisRef.getDefaultSharedPreferences().getBoolean(thisRef.expandKey(key), defaultValue)
    }

    operator fun setValue(thisRef: Context, property: KProperty<*>, value: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so no
        // failure is reported.
        thisRef.getDefaultSharedPreferences().edit()
                .putBoolean(thisRef.expandKey(key), value)
                .apply()
    }
}
