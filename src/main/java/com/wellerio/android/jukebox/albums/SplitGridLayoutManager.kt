/*
 * Lays out a horizontal grid with rowCount spans and forces every child to a width that fits
 * columnCount columns into the visible width. All three layout params factories pass through
 * resized. checkLayoutParams rejects params whose width no longer matches, so RecyclerView
 * generates resized replacements after the width changes. Widths are only forced while the adapter
 * has items.
 */
package com.wellerio.android.jukebox.albums

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewGroup

import timber.log.Timber

class SplitGridLayoutManager(context: Context, rowCount: Int, val columnCount: Int) : GridLayoutManager(context, rowCount, LinearLayoutManager.HORIZONTAL, false) {
    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
        // When this returns false, RecyclerView replaces the child's params through
        // generateLayoutParams(lp), which resizes them.
        return if (itemCount > 0) {
            super.checkLayoutParams(lp) && lp.width == adjustedWidth
        } else super.checkLayoutParams(lp)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(lp)
        return resized(params)
    }

    override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(c, attrs)
        return resized(params)
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val params = super.generateDefaultLayoutParams()
        return resized(params)
    }

    private val adjustedWidth: Int
        get() = (width - paddingRight - paddingLeft) / columnCount

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

    private fun resized(params: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        Timber.d("originalWidth: ${params.width} adjustWidth: ${adjustedWidth}")

        // With no items, the width stays as the superclass produced it.
        if (itemCount > 0)
            params.width = adjustedWidth

        return params
    }
}
