/*
 * Holds a RecyclerView row that shows an on-screen keypad of digit and letter buttons for picking
 * songs. refreshButtons rebuilds the rows from two observable flags. Each key is a Runnable that
 * is posted to the view's handler when clicked, and its run method sends digits to onNumber and
 * letters or backspace to updateSearch. Digits build an album-plus-track code that queues a song.
 * Letters build a search string that is passed to the activity. Pending input shows in a centered
 * popup, and an 8-second inactivity timer clears it, as does detaching the row.
 */
package com.wellerio.android.jukebox.views

import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.wellerio.android.jukebox.R
import com.wellerio.android.jukebox.activity.JukeboxActivity
import com.wellerio.android.jukebox.app.JukeyApp
import com.wellerio.android.jukebox.isLandscape

import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

class ButtonPanel(val jukeboxActivity: JukeboxActivity, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnAttachStateChangeListener {
    private val buttonContainer: LinearLayout = itemView.findViewById(R.id.buttonContainer)

    /**
     * Read from itemView on every access rather than cached; a view only has a handler while it is
     * attached to a window.
     */
    val handler: Handler get() = itemView.handler

    private var popupWindow: PopupWindow? = null

    private var popupText: TextView? = null

    private var alphaText = ""

    private var numText = ""

    /**
     * The window and text view are created lazily and then reused; after hidePopup clears both,
     * the next call inflates them again.
     */
    private fun showPopup(s: String) {
        if (popupWindow == null) {
            if (popupText == null) {
                popupText = View.inflate(itemView.context, R.layout.button_panel_toast, null) as TextView
            }
            popupWindow = PopupWindow(popupText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        popupText?.text = s
        popupWindow?.showAtLocation(itemView, Gravity.CENTER, 0, 0)
    }

    /**
     * Both references are dropped, not just the window dismissed, so the next showPopup starts
     * with a fresh window and text view.
     */
    fun hidePopup() {
        popupWindow?.also {
            if (it.isShowing) it.dismiss()
        }
        popupWindow = null
        popupText = null
    }

    /**
     * One shared instance, so removeCallbacks can cancel the pending timeout; each input removes
     * it and posts it again, which makes the 8-second window count from the last key press.
     */
    private val mButtonCanceler = Runnable { clearButtonQueue() }

    /**
     * Registered so detaching the row cancels the timer and closes the popup.
     */
    init {
        itemView.addOnAttachStateChangeListener(this)
    }

    override fun onViewAttachedToWindow(view: View) {}

    /**
     * Stops a pending clear from firing after the row has left the window and keeps the popup from
     * outliving the row.
     */
    override fun onViewDetachedFromWindow(view: View) {
        handler.removeCallbacks(mButtonCanceler)
        hidePopup()
    }

    /**
     * Base for one key. Clicking posts the item itself to the card's handler, so run executes on a
     * later pass of the message loop rather than inside the click callback.
     */
    abstract class BtnItem(val label: String) : Runnable {
        open fun makeButtonViewHolder(parent: ViewGroup): ButtonViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.number_button, parent, false)
            val viewHolder = ButtonViewHolder(itemView)
            viewHolder.textView.text = label
            viewHolder.cardView.setOnClickListener {
                viewHolder.cardView.handler.post(this@BtnItem)
            }
            return viewHolder
        }
    }

    /**
     * Glyph keys pass an empty label and put an icon on the same number_button layout.
     */
    abstract class BtnItemGlyph(val resId: Int)
        : BtnItem("") {
        override fun makeButtonViewHolder(parent: ViewGroup): ButtonViewHolder {
            val viewHolder = super.makeButtonViewHolder(parent)
            viewHolder.imageView.setImageResource(resId)
            return viewHolder;
        }
    }

    /**
     * Inner classes, so run can reach the enclosing panel's input methods and activity.
     */
    inner class NumberBtnItem(val n: Int)
        : BtnItem("$n") {
        override fun run() {
            onNumber(n)
        }
    }

    inner class AlphaBtnItem(val ch: String)
        : BtnItem(ch) {
        override fun run() {
            onAlpha(ch)
        }
    }

    inner class BtnItemScrollForward
        : BtnItemGlyph(R.drawable.ic_arrow_forward_white_24dp) {
        override fun run() {
            jukeboxActivity.scrollForward()
        }
    }

    inner class BtnItemScrollBackward
        : BtnItemGlyph(R.drawable.ic_arrow_back_white_24dp) {
        override fun run() {
            jukeboxActivity.scrollBack()
        }
    }

    inner class BtnItemBackspace
        : BtnItemGlyph(R.drawable.ic_backspace_white_24dp) {
        override fun run() {
            onBackspace()
        }
    }

    /**
     * Wraps the inflated key layout; both text and image views exist on every key, and the text
     * uses the app's Roboto typeface.
     */
    class ButtonViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.buttonCard)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val textView: TextView = (itemView.findViewById(R.id.buttonText) as TextView).apply {
            typeface = JukeyApp.ROBOTO
        }
    }

    /**
     * Keys get zero width with weight 2 and null entries become empty spacers with weight 1, so
     * widths split by weight. For example, the middle letter row has 9 keys times 2 plus 2
     * spacers, which totals 20. That matches the 10 keys times 2 of the top row, so those keys
     * keep the same width and sit shifted by half a key.
     */
    private fun addButtons(layout: LinearLayout, vararg items: BtnItem?) {
        for (buttonItem in items) {
            if (buttonItem != null) {
                val vh = buttonItem.makeButtonViewHolder(layout)
                layout.addView(vh.itemView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
            } else {
                layout.addView(FrameLayout(itemView.context), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        }
    }

    /**
     * Each array becomes one horizontal row, appended at full width below the rows already in
     * buttonContainer.
     */
    private fun addButtonGroups(vararg groups: Array<BtnItem?>) {
        for (buttonGroup in groups) {
            val l = LinearLayout(itemView.context).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            addButtons(l, *buttonGroup)
            buttonContainer.addView(l, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    companion object {
        /**
         * 8000 milliseconds of inactivity before typed input is cleared.
         */
        val BUTTON_TIMEOUT = TimeUnit.SECONDS.toMillis(8)
    }

    /**
     * Delegates.observable calls back on every assignment, even an unchanged one, so each set
     * rebuilds the whole panel.
     */
    var isNumbersEnabled by Delegates.observable(false) { _ : KProperty<*>, _: Boolean, _: Boolean -> refreshButtons() }
    var isAlphaEnabled by Delegates.observable(false) { _ : KProperty<*>, _: Boolean, _: Boolean -> refreshButtons() }

    fun addNumberButtons() {
        // Add the number-key rows
        if (jukeboxActivity.isLandscape()) {
            // Use one long row for the 10 digits
            addButtonGroups(
                    arrayOf(NumberBtnItem(0),
                            NumberBtnItem(1),
                            NumberBtnItem(2),
                            NumberBtnItem(3),
                            NumberBtnItem(4),
                            NumberBtnItem(5),
                            NumberBtnItem(6),
                            NumberBtnItem(7),
                            NumberBtnItem(8),
                            NumberBtnItem(9),
                            BtnItemScrollBackward(),
                            BtnItemScrollForward(),
                    )
            )
        } else {
            // Split the digit keys over two rows
            addButtonGroups(
                    arrayOf(NumberBtnItem(0),
                            NumberBtnItem(1),
                            NumberBtnItem(2),
                            NumberBtnItem(3),
                            NumberBtnItem(4),
                            BtnItemScrollBackward()),
                    arrayOf(NumberBtnItem(5),
                            NumberBtnItem(6),
                            NumberBtnItem(7),
                            NumberBtnItem(8),
                            NumberBtnItem(9),
                            BtnItemScrollForward()))
        }
    }

    fun addAlphaButtons() {
        // Add three alpha button rows
        addButtonGroups(
                arrayOf(AlphaBtnItem("Q"),
                        AlphaBtnItem("W"),
                        AlphaBtnItem("E"),
                        AlphaBtnItem("R"),
                        AlphaBtnItem("T"),
                        AlphaBtnItem("Y"),
                        AlphaBtnItem("U"),
                        AlphaBtnItem("I"),
                        AlphaBtnItem("O"),
                        AlphaBtnItem("P")),
                arrayOf<BtnItem?>(
                        null,
                        AlphaBtnItem("A"),
                        AlphaBtnItem("S"),
                        AlphaBtnItem("D"),
                        AlphaBtnItem("F"),
                        AlphaBtnItem("G"),
                        AlphaBtnItem("H"),
                        AlphaBtnItem("J"),
                        AlphaBtnItem("K"),
                        AlphaBtnItem("L"),
                        null),
                arrayOf(BtnItemScrollBackward(),
                        AlphaBtnItem("Z"),
                        AlphaBtnItem("X"),
                        AlphaBtnItem("C"),
                        AlphaBtnItem("V"),
                        AlphaBtnItem("B"),
                        AlphaBtnItem("N"),
                        AlphaBtnItem("M"),
                        BtnItemBackspace(),
                        BtnItemScrollForward()))
    }

    /**
     * All rows are removed first so repeated calls do not stack duplicate keys; digit rows always
     * come above letter rows, and with both flags off the row collapses entirely.
     */
    fun refreshButtons() {
        buttonContainer.removeAllViews()
        if (!isNumbersEnabled && !isAlphaEnabled) {
            itemView.visibility = View.GONE
        } else {
            itemView.visibility = View.VISIBLE
            if (isNumbersEnabled) {
                addNumberButtons()
            }
            if (isAlphaEnabled) {
                addAlphaButtons()
            }
        }
    }

    /**
     * Resets both buffers and the activity's search but leaves any posted timeout in place; the
     * input methods remove it themselves.
     */
    fun clearButtonQueue() {
        numText = ""
        alphaText = ""
        jukeboxActivity.clearSearch()
        hidePopup()
    }

    /**
     * With albumDigits 2 and albumCount 40, typing 0 then 3 gives "03". That equals the album
     * length, so it scrolls to index 2 and shows the popup. Typing 1 then 2 gives "0312", which
     * queues track index 11 of album 2 and clears. "45" or "00" maps to index 44 or -1, which is
     * out of range and clears at once.
     */
    fun onNumber(n: Int) {
        handler.removeCallbacks(mButtonCanceler)
        numText += n.toString()
        val albumDigits = jukeboxActivity.albumDigits
        val albumCount = jukeboxActivity.albumCount
        // Fixed at two, so a code is always complete after albumDigits plus 2 digits.
        val trackDigits = 2
        if (numText.length == albumDigits) {
            // Scroll to the specified album (if it exists)
            val albumIndex = numText.toInt() - 1
            // The album range is only checked when the length exactly equals albumDigits; track
            // digits are never range-checked here.
            if (albumIndex !in 0 until albumCount) {
                clearButtonQueue()
                return
            }
            jukeboxActivity.scrollToAlbum(albumIndex)
        }
        if (numText.length >= albumDigits + trackDigits) {
            // Album digits followed by the track digits: split them up
            val albumIndex = numText.substring(0, albumDigits).toInt() - 1
            val trackIndex = numText.substring(albumDigits).toInt() - 1

            // Add selected song to queue
            jukeboxActivity.enqueueSong(albumIndex, trackIndex, false)
            clearButtonQueue()
        } else {
            showPopup(numText)
            handler.postDelayed(mButtonCanceler, BUTTON_TIMEOUT)
        }
    }

    /**
     * An empty string clears everything, including the activity's search, instead of setting an
     * empty search. Digits typed earlier stay in numText, because both inputs share one timeout.
     */
    fun updateSearch(s: String) {
        handler.removeCallbacks(mButtonCanceler)
        alphaText = s
        if (alphaText.isEmpty()) {
            clearButtonQueue()
        } else {
            showPopup(alphaText)
            jukeboxActivity.setSearchString(alphaText)
            handler.postDelayed(mButtonCanceler, BUTTON_TIMEOUT)
        }
    }

    fun onAlpha(ch: String) {
        updateSearch(alphaText + ch)
    }

    fun onBackspace() {
        // maxOf keeps an empty buffer at index 0: "" stays "" and clears via updateSearch, while
        // "AB" becomes "A".
        val m = maxOf(0, alphaText.length - 1)
        val s = alphaText.substring(0, m)
        updateSearch(s)
    }
}
