/*
 * Backs an Int property on a Context with a stored preference under the key rewritten by
 * expandKey, falling back to a default computed from the Context.
 */
package com.wellerio.android.jukebox.persisted

import android.content.Context
import com.wellerio.android.jukebox.expandKey
import com.wellerio.android.jukebox.getDefaultSharedPreferences
import kotlin.reflect.KProperty

internal class IntegerPreferenceDelegate(val key: String, val defaultBlock: Context.() -> Int) {
    /**
     * Wraps a fixed default in a block that ignores its Context.
     */
    constructor(key: String, value: Int) : this(key, { value })

    operator fun getValue(thisRef: Context, property: KProperty<*>): Int {
        // defaultBlock runs on every read, even when a value is stored, because it is evaluated as
        // an argument before getInt.
        return thisRef.getDefaultSharedPreferences().getInt(thisRef.expandKey(key), defaultBlock(thisRef))
    }

    operator fun setValue(thisRef: Context, property: KProperty<*>, value: Int) {
        thisRef.getDefaultSharedPreferences().edit()
                .putInt(thisRef.expandKey(key), value)
                .apply()
    }
}
