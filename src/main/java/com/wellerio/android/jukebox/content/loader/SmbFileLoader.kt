/*
 * Scans an SMB share into the track database, recursing through directories and handing each audio
 * file to the inherited tryInsert with a retriever factory that reads metadata through a local
 * HTTP stream of the SMB path. subscribe opens that StreamOverHttp before the inherited scan runs
 * and closes it afterwards, so factories can only be built during a scan. An image file found next
 * to a directory's tracks is copied into the art cache and stored on the album, but only when that
 * directory added exactly one album.
 */
package com.wellerio.android.jukebox.content.loader

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever

import com.wellerio.android.jukebox.content.TrackProvider
import com.wellerio.android.jukebox.content.database.AlbumTable
import com.wellerio.android.jukebox.http.StreamOverHttp

import io.reactivex.ObservableEmitter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import jcifs.smb.SmbException
import jcifs.smb.SmbFile

import timber.log.Timber

import wseemann.media.FFmpegMediaMetadataRetriever

class SmbFileLoader(trackProvider: TrackProvider, block: () -> SmbFile)
    : LoaderTask<SmbFile>(trackProvider, block) {

    companion object {
        /**
         * Chunk size in bytes used when copying album art off the share.
         */
        val BUFFER_SIZE = 8192
    }

    /**
     * Set by subscribe before scanning starts; reading it earlier throws because it is lateinit.
     */
    lateinit var streamOverHttp: StreamOverHttp

    /**
     * Gives both metadata retrievers the same HTTP URI, since they read from a URI rather than
     * from an SmbFile.
     */
    inner class SmbRetrieverFactory(val context: Context, val file: SmbFile)
        : RetrieverFactory {
        /**
         * Resolved once, when the factory is built, so streamOverHttp must already be set; it is
         * null if getUri returns null.
         */
        var httpSource = streamOverHttp.getUri(file.path)?.toString()

        override fun makeMediaMetadataRetriever()
                : MediaMetadataRetriever {
            val retriever = MediaMetadataRetriever()
            // The empty map means no extra request headers are sent.
            retriever.setDataSource(httpSource, linkedMapOf())
            return retriever
        }

        override fun makeFFmpegMediaMetadataRetriever()
                : FFmpegMediaMetadataRetriever {
            val retriever = FFmpegMediaMetadataRetriever()
            retriever.setDataSource(httpSource, linkedMapOf())
            return retriever
        }
    }

    /**
     * Passes the file's path and its parent directory's name to tryInsert; processGroup keeps the
     * returned values to read album_id.
     */
    private fun processFile(directory: SmbFile, file: SmbFile): ContentValues {
        val context = trackProvider.context

        return tryInsert(
                file.toString(),
                directory.name,
                SmbRetrieverFactory(context, file))
    }

    private fun cacheAlbumArt(file: SmbFile, albumId: Long): File {
        // Prefixing the album id stops two albums whose art files share a name from overwriting
        // each other, e.g. 42-cover.jpg and 43-cover.jpg.
        val localFile = File(trackProvider.callProcessor.getArtCache(), "$albumId-${file.name}")

        FileOutputStream(localFile).use { out ->
            file.inputStream?.use { ins ->
                val bytes = ByteArray(BUFFER_SIZE)
                // Copies until read reports no bytes; if inputStream is null, the local file is
                // still created, empty.
                while (true) {
                    val count = ins.read(bytes, 0, BUFFER_SIZE)
                    if (count <= 0)
                        break
                    out.write(bytes, 0, count)
                }
            }
        }

        return localFile
    }

    /**
     * Walks one directory's items in order, recursing into subdirectories, so
     * progressStart..progressEnd covers this whole subtree.
     */
    override fun processGroup(e: ObservableEmitter<Float>,
                              items: List<SmbFile>, parent: SmbFile?,
                              progressStart: Float, progressEnd: Float) {
        Timber.d("processing %s", parent)

        try {
            var albumArt: SmbFile? = null
            var lastFile: ContentValues? = null

            val count = items.size
            // Album count before this subtree. It is compared after the loop to learn whether
            // exactly one new album came from it, including albums added by nested calls.
            val incomingAlbumCount = albumIds.size
            for ((index, file) in items.withIndex()) {
                // Once the emitter is disposed, the remaining items are skipped without progress
                // updates; the art step after the loop can still run.
                if (e.isDisposed)
                    continue

                // Each item gets its own slice of the parent's range, and a subdirectory reports
                // progress only within that slice.
                val subStart = LoaderHelpers.subProgress(progressStart, progressEnd, index, count)
                val subEnd = LoaderHelpers.subProgress(progressStart, progressEnd, index + 1, count)

                if (!file.exists()) {
                    // Do nothing.
                } else if (file.isDirectory) {
                    processGroup(e, file.listFiles().toList(), file,
                            subStart, subEnd)
                } else {
                    if (LoaderHelpers.isAudio(file.name)) {
                        try {
                            // Audio files in the top-level list have no parent and are not
                            // inserted.
                            if (parent != null) {
                                lastFile = processFile(parent, file)
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "processFile failed!")
                        }
                    } else if (LoaderHelpers.isAlbumArt(file.name)) {
                        // If a directory holds several images, the last one listed wins.
                        albumArt = file
                    } else {
                        Timber.d("Ignored: %s", file)
                    }
                }
                Timber.d("Progress: %.2f %%", subEnd * 100)
                LoaderHelpers.sendProgress(trackProvider.context, subEnd,
                        albumIds.size, trackCount)
            }

            // Art is applied only when exactly one album was added, so it cannot land on the wrong
            // album; lastFile, the last audio file inserted here, supplies that album's id.
            if (albumIds.size == incomingAlbumCount + 1 &&
                    albumArt != null && lastFile != null) {

                try {
                    Timber.d("Caching %s", albumArt)

                    val albumId = lastFile.getAsLong("album_id")
                    val localFile = cacheAlbumArt(albumArt, albumId)

                    val values = ContentValues()
                    values.put("album_art", localFile.path)

                    database.update(AlbumTable.NAME, values,
                            "_id=${albumId}", null)

                    LoaderHelpers.sendProgress(trackProvider.context, progressEnd,
                            localFile.path)
                } catch (e: IOException) {
                    Timber.e(e, "Caching album art failed %s", albumArt)
                }
            }
        } catch (e: SmbException) {
            Timber.e(e, "Exception while processing directory: %s", parent)
        }
    }

    override fun subscribe(e: ObservableEmitter<Float>) {
        // Must exist before super.subscribe, because factories read it while the scan runs; it is
        // closed once the scan returns.
        streamOverHttp = StreamOverHttp(trackProvider.context)
        super.subscribe(e)
        streamOverHttp.close()
    }
}
