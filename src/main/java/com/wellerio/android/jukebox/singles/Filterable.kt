/*
 * Items act as string predicates; the helper matches case-insensitive substrings, false for null.
 */
package com.wellerio.android.jukebox.singles

import io.reactivex.functions.Predicate

interface Filterable : Predicate<String>

fun String?.test(text: String) = this ?.contains(text, ignoreCase = true) == true
