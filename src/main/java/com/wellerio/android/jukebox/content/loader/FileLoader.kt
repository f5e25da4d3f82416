/*
 * Walks a directory tree, inserting each file as a track and linking a cover image to the album
 * found in its folder. processGroup recurses into subdirectories, splits its progress slice among
 * its items, and wraps each level in a database transaction that nests inside its caller's.
 * Per-file failures are logged and skipped, so one bad file does not abort the walk.
 * FileRetrieverFactory gives tryInsert metadata readers bound to a single file.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.BaseColumns

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable

import io.reactivex.ObservableEmitter

import java.io.File

import timber.log.Timber

import wseemann.media.FFmpegMediaMetadataRetriever

class FileLoader(
        trackProvider: TrackProvider,
        block: () -> File)
    : LoaderTask<File>(trackProvider, block) {

    fun processAudioFile(dir: File, file: File): ContentValues {
        val path = Uri.fromFile(file).toString()
        // Passes the file: URI string and the parent directory's name on to tryInsert.
        return tryInsert(path, dir.name, FileRetrieverFactory(file))
    }

    override fun processGroup(e: ObservableEmitter<Float>,
                              items: List<File>,
                              parent: File?,
                              p0: Float, p1: Float) {
        Timber.d("processing: %s %.2f %.2f", parent, p0, p1)
        var albumArt: File? = null
        // Snapshot of albumIds.size, so the check after the loop can count the entries this call
        // and its subdirectories added.
        val aiLengthAtStart = albumIds.size
        val count = items.size
        var lastFile: ContentValues? = null
        database.beginTransaction()
        try {
            for ((i, item) in items.withIndex()) {
                // Once the emitter is disposed the remaining items are skipped, but the
                // transaction still commits the work done so far.
                if (!e.isDisposed) {
                    // Example: with p0=0, p1=1 and four items, the third item gets the slice
                    // 0.5..0.75, which a subdirectory splits further.
                    val start = LoaderHelpers.subProgress(p0, p1, i, count)
                    val end = LoaderHelpers.subProgress(p0, p1, i + 1, count)
                    if (item.isDirectory) {
                        processGroup(e, item.listFiles().orEmpty().toList(), item, start, end)
                    } else if (LoaderHelpers.isAlbumArt(item.name)) {
                        Timber.d("Possible album art: %s", item)
                        // When several images match, the last one listed wins.
                        albumArt = item
                    } else if (parent != null) {
                        try {
                            lastFile = processAudioFile(parent, item)
                        } catch (e: Exception) {
                            Timber.e(e, "processFile failed: %s", item)
                        }
                    }
                    LoaderHelpers.sendProgress(
                            trackProvider.context, end, albumIds.size, trackCount)
                }
            }
            // attach the art only when this group added exactly one album
            if (albumIds.size == aiLengthAtStart + 1
                    && albumArt != null
                    && lastFile != null) {
                val albumId = lastFile.getAsLong("album_id")
                val up = ContentValues()
                up.put("album_art", albumArt.path)
                database.update(
                        AlbumTable.NAME, up,
                        "${BaseColumns._ID}=$albumId", null)
                LoaderHelpers.sendProgress(trackProvider.context, p1, albumArt.path)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    class FileRetrieverFactory(
            val file: File)
        : RetrieverFactory {
        override fun makeMediaMetadataRetriever(): MediaMetadataRetriever {
            val impl = MediaMetadataRetriever()
            impl.setDataSource(file.path)
            return impl
        }

        override fun makeFFmpegMediaMetadataRetriever(): FFmpegMediaMetadataRetriever {
            val retriever = FFmpegMediaMetadataRetriever()
            retriever.setDataSource(file.path)
            return retriever
        }

    }
}
