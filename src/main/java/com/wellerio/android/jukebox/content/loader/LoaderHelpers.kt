/*
 * Helpers for the loaders: progress arithmetic, LOAD_PROGRESS broadcasts, and filename tests for
 * audio and cover images.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.Context
import android.content.Intent

import java.util.regex.Pattern

object LoaderHelpers {

    private val ALBUM_ART_EXTENSIONS = arrayOf("jpg", "png", "gif", "jpeg")
    private val ALBUM_ART_CONVENTIONS = arrayOf("art", "folder", "cover")
    /**
     * The (?i) flag makes only the extension case-insensitive, so song.MP3 matches while
     * song.mp3.txt does not.
     */
    private val AUDIO_PATTERN = Pattern.compile(
            "^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|3gp|3gpp)$")

    /**
     * @param p0 start value
     * @param p1 end value
     * @param i index in list we're looking at
     * @param n number of values in list
     * @return the input p0 + i/n * (p1-p0)
     */
    fun subProgress(p0: Float, p1: Float, i: Int, n: Int): Float {
        // Example: p0=0.2, p1=0.6, i=1, n=4 gives 0.2 + 0.25 * 0.4 = 0.3. processGroup calls this
        // only inside its loop, so n is at least 1 there.
        val p = i.toFloat() / n.toFloat()
        return p0 + p * (p1 - p0)
    }


    /**
     * The counts are added only when non-null, so receivers must treat them as optional extras.
     */
    fun sendProgress(
            context: Context,
            progress: Float,
            albumCount: Int?,
            trackCount: Int?) {
        val intent = Intent("com.wellerio.android.jukebox.action.LOAD_PROGRESS")
        intent.putExtra("progress", progress)
        if (albumCount != null) {
            intent.putExtra("albumCount", albumCount)
        }
        if (trackCount != null) {
            intent.putExtra("trackCount", trackCount)
        }
        context.sendBroadcast(intent)
    }

    fun sendProgress(context: Context, progress: Float, albumArt: String) {
        val intent = Intent("com.wellerio.android.jukebox.action.LOAD_PROGRESS")
        intent.putExtra("progress", progress)
        intent.putExtra("albumArt", albumArt)
        context.sendBroadcast(intent)
    }

    fun isAudio(filename: String) = AUDIO_PATTERN.matcher(filename).matches()

    /**
     * Names starting with a dot never match. Otherwise the name must contain one of the words
     * anywhere and end with an image extension, so FrontCover.JPEG matches.
     */
    fun isAlbumArt(fileName: String): Boolean {
        return !fileName.startsWith(".") &&
                ALBUM_ART_CONVENTIONS.any { fileName.contains(it, ignoreCase= true) } &&
                ALBUM_ART_EXTENSIONS.any { fileName.endsWith(it, ignoreCase = true) }
    }
}
