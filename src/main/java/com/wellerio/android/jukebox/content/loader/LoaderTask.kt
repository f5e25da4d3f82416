/*
 * Reads audio tags for tracks that a subclass walks through and inserts them into the track
 * database, emitting progress as floats. subscribe selects the provider's internal data source,
 * calls block once to get the root item, and hands it to processGroup with the full 0 to 1
 * progress range. tryInsert is the per-track step available to processGroup implementations. It
 * reads tags through retrievers from the supplied factory, counts inserted tracks and collects
 * album ids in the shared fields. Exceptions raised while processing reach the subscriber through
 * onError unless it is already disposed.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.TrackTable

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import java.io.IOException
import java.util.TreeMap

import timber.log.Timber

import wseemann.media.FFmpegMediaMetadataRetriever

/**
 * Base for tasks that read track metadata and insert the tracks into the track database,
 * reporting progress through the emitter.
 */
abstract class LoaderTask<T>(
        val trackProvider: TrackProvider,
        val block: () -> T
) : ObservableOnSubscribe<Float> {

    /**
     * Builds a fresh retriever for each attempt, so tryInsertInternal owns every instance it gets
     * and can release it in its finally block.
     */
    interface RetrieverFactory {
        fun makeMediaMetadataRetriever(): MediaMetadataRetriever
        fun makeFFmpegMediaMetadataRetriever(): FFmpegMediaMetadataRetriever
    }

    /**
     * Opened once when the task is constructed; every insert this task makes goes through this
     * handle.
     */
    val database: SQLiteDatabase = trackProvider.databaseHelper.writableDatabase
    /**
     * Album ids of inserted tracks in first-seen order; the set drops repeats, so three tracks
     * from one album add one entry.
     */
    val albumIds: LinkedHashSet<Long> = LinkedHashSet()
    var trackCount = 0

    // Reads tags with the Android retriever first and falls back to FFmpeg when that fails.
    @Throws(IOException::class)
    private fun tryInsertInternal(
            url: String,
            parentName: String,
            factory: RetrieverFactory
    ): ContentValues {

        // Declared outside the try so the finally can release whichever retrievers were created;
        // after a fallback both are non-null and both are released.
        var mmr: MediaMetadataRetriever? = null
        var fmmr: FFmpegMediaMetadataRetriever? = null
        try {
            try {
                mmr = factory.makeMediaMetadataRetriever()
                var contentValues = contentValuesFromRetriever(mmr)
                return TrackTable.insert(database, url, contentValues, parentName)
            } catch (e: Exception) {
                // Any exception on the Android path starts the FFmpeg attempt, including tag
                // checks, parsing and the insert itself; an exception here propagates to
                // tryInsert.
                fmmr = factory.makeFFmpegMediaMetadataRetriever()
                var contentValues = contentValuesFromRetriever(fmmr)
                return TrackTable.insert(database, url, contentValues, parentName)
            }
        } finally {
            mmr?.release()
            fmmr?.release()
        }
    }

    @Throws(IOException::class)
    fun tryInsert(url: String, parentName: String, factory: RetrieverFactory): ContentValues {
        val result = tryInsertInternal(url, parentName, factory)
        Timber.d("Added: %s", url)

        // The album id comes from the row TrackTable.insert returned, not from the tags.
        val albumId = result.getAsLong("album_id")
        // Reached only after a successful insert, because tryInsertInternal throws otherwise, so
        // failed files are never counted.
        trackCount++
        albumIds.add(albumId)
        return result
    }

    @Throws(IOException::class)
    override fun subscribe(e: ObservableEmitter<Float>) {

        try {
            trackProvider.callProcessor.setDataSource(TrackProvider.DATA_SOURCE_INTERNAL)

            val timeStart = System.currentTimeMillis()

            // block runs on the subscribing thread, and its single result becomes the root group
            // with no parent.
            processGroup(e, listOf(block()), null, 0f, 1f)

            val timeProcessing = System.currentTimeMillis() - timeStart
            Timber.d("Found $trackCount tracks in in $timeProcessing ms")


            // Terminal events are skipped once the subscriber has disposed.
            if (!e.isDisposed) {
                e.onComplete()
            }
        } catch (throwable: Exception) {
            // Catches Exception only, so failures from block, processGroup or tryInsert become
            // onError, while Errors escape this method.
            if (!e.isDisposed) {
                e.onError(throwable)
            }
        }
    }

    /**
     * Receives a list of items, their parent (null for the root) and the slice of the progress
     * range that this group covers.
     */
    abstract fun processGroup(emitter: ObservableEmitter<Float>, tracks: List<T>, parent: T?, progressStart: Float, progressEnd: Float): Unit

    companion object {

        /**
         * Parses the tag as a decimal int and returns null when the tag is absent or not numeric;
         * for example "2004" gives 2004, while "2004-05" is logged and gives null.
         */
        fun MediaMetadataRetriever.getInt(key: Int): Int? {
            val value = this.extractMetadata(key)
            if (value != null) {
                try {
                    return Integer.parseInt(value)
                } catch (e: NumberFormatException) {

                    Timber.e(e, "Expected Integer: %s", value)
                }

            }
            return null
        }

        fun contentValuesFromRetriever(r: MediaMetadataRetriever): ContentValues {

            // Only the exact string "yes" passes; null or any other value throws, which in
            // tryInsertInternal sends the file to the FFmpeg fallback.
            val hasAudio = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
            if (hasAudio == null) {
                throw IllegalArgumentException("No audio!")
            } else if (hasAudio != "yes") {
                throw IllegalArgumentException("No audio!")
            }

            val trackArtist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            val trackTitle = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            val trackYear = r.getInt(MediaMetadataRetriever.METADATA_KEY_YEAR)


            // Artist and title are required, while album, album artist and year may be null and
            // are stored as null.
            if (trackArtist == null) {
                throw IllegalArgumentException("Missing artist tag!")
            }
            if (trackTitle == null) {
                throw IllegalArgumentException("Missing title tag")
            }

            val albumArtist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
            val albumTitle = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)

            val contentValues = ContentValues()

            contentValues.put("title", trackTitle)
            contentValues.put("artist", trackArtist)
            contentValues.put("album", albumTitle)
            contentValues.put("year", trackYear)

            contentValues.put("albumArtist", albumArtist)

            return contentValues
        }

        /**
         * Unlike the Android variant, this one has no audio check and reads no year, so rows from
         * this path carry no year value.
         */
        fun contentValuesFromRetriever(r: FFmpegMediaMetadataRetriever): ContentValues {

            val m = r.metadata ?: throw IllegalArgumentException("Missing metadata!")

            // Tag names differ in case between containers.
            val map = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            map.putAll(m.all)


            // Because the map ignores case, "title" also matches keys such as "TITLE" or "Title".
            val trackTitle = map["title"]
            val trackArtist = map["artist"]

            if (trackTitle == null) {
                throw IllegalArgumentException("Missing title tag")
            }

            if (trackArtist == null) {
                throw IllegalArgumentException("Missing artist tag!")
            }

            val albumTitle = map["album"]
            val albumArtist = map["album_artist"]

            val contentValues = ContentValues()

            contentValues.put("title", trackTitle)
            contentValues.put("artist", trackArtist)
            contentValues.put("album", albumTitle)

            contentValues.put("albumArtist", albumArtist)

            return contentValues
        }
    }
}
