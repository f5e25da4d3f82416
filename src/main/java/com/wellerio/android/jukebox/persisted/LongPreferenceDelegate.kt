/*
 * Backs a Long property on a Context with a stored preference under the key rewritten by
 * expandKey, with a default computed from the Context.
 */
package com.wellerio.android.jukebox.persisted

import android.content.Context
import com.wellerio.android.jukebox.expandKey
import com.wellerio.android.jukebox.getDefaultSharedPreferences
import kotlin.reflect.KProperty

internal class LongPreferenceDelegate(val key: String, val defaultBlock: Context.() -> Long) {
    /**
     * A constant default becomes a block that ignores the Context it receives.
     */
    constructor(key: String, value: Long) : this(key, { value })

    operator fun getValue(thisRef: Context, property: KProperty<*>): Long {
        // The default block is evaluated before getLong on every read, so it should stay cheap and
        // free of side effects.
        return thisRef.getDefaultSharedPreferences().getLong(thisRef.expandKey(key), defaultBlock(thisRef))
    }

    operator fun setValue(thisRef: Context, property: KProperty<*>, value: Long) {
        thisRef.getDefaultSharedPreferences().edit()
                .putLong(thisRef.expandKey(key), value)
                .apply()
    }
}
