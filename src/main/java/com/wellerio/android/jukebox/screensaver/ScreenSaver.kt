package com.wellerio.android.jukebox.screensaver

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextClock
import com.wellerio.android.jukebox.app.JukeyApp

/**
 * A dark full-screen clock in the LCD typeface; the first touch or key closes it and returns to
 * the jukebox.
 */
class ScreenSaver : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TextClock updates itself, so no timer is needed here.
        setContentView(TextClock(this).apply {
            typeface = JukeyApp.LCD
            textSize = 64f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(0, 160, 0))
            setBackgroundColor(Color.BLACK)
        })
    }

    /**
     * Returning true consumes the event. Any touch, whatever its action, closes the screen saver.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        finish()
        return true
    }

    /**
     * Any key closes it on key down, and the event goes no further.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        finish()
        return true
    }
}
