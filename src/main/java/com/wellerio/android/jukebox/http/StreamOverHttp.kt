package com.wellerio.android.jukebox.http

import android.content.Context
import android.net.Uri
import com.wellerio.android.jukebox.getSmbAuth
import jcifs.smb.SmbFile
import timber.log.Timber
import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Serves SMB files over HTTP on the loopback address, for the media player and the metadata
 * retrievers, which can't open smb:// paths. Files are opened with the context's SMB
 * authentication; Range requests are answered with 206, since players seek.
 */
class StreamOverHttp(val context: Context) : Closeable {
    private val serverSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "StreamOverHttp") {
            while (!serverSocket.isClosed) {
                try {
                    val socket = serverSocket.accept()
                    thread(isDaemon = true) { socket.use { serve(it) } }
                } catch (e: Exception) {
                    // close makes accept throw, and the isClosed check then ends the loop; any
                    // other failure is logged and accepting goes on.
                    Timber.d(e, "StreamOverHttp stopped")
                }
            }
        }
    }

    /**
     * The whole path is form-encoded as a single segment, colon and slashes included; serve drops
     * the leading slash and reverses this with URLDecoder.
     */
    fun getUri(path: String): Uri =
            Uri.parse("http://127.0.0.1:${serverSocket.localPort}/" + URLEncoder.encode(path, "UTF-8"))

    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), "ISO-8859-1"))
        val target = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        var range: String? = null
        while (true) {
            val header = reader.readLine()
            if (header.isNullOrEmpty()) break
            if (header.startsWith("Range:", ignoreCase = true)) range = header.substringAfter(':').trim()
        }
        val out = socket.getOutputStream()
        try {
            val file = SmbFile(URLDecoder.decode(target.substring(1), "UTF-8"), context.getSmbAuth())
            val length = file.length()
            // "bytes=first-last" or "bytes=first-"; the last byte defaults to the end of the file.
            val bounds = range?.removePrefix("bytes=")?.split("-")
            val first = bounds?.getOrNull(0)?.toLongOrNull() ?: 0L
            // A last byte past the end is clamped: with length 1000, "bytes=100-5000" gives first
            // 100 and last 999, so Content-Length is 900 and Content-Range is bytes 100-999/1000.
            val last = minOf(bounds?.getOrNull(1)?.toLongOrNull() ?: length - 1, length - 1)
            val status = if (bounds == null) "200 OK" else "206 Partial Content"
            val head = StringBuilder("HTTP/1.1 $status\r\nAccept-Ranges: bytes\r\n")
                    .append("Content-Length: ${last - first + 1}\r\n")
            if (bounds != null) head.append("Content-Range: bytes $first-$last/$length\r\n")
            out.write(head.append("Connection: close\r\n\r\n").toString().toByteArray())
            file.inputStream.use { input ->
                input.skip(first)
                var left = last - first + 1
                val buffer = ByteArray(8192)
                while (left > 0) {
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (count <= 0) break
                    out.write(buffer, 0, count)
                    left -= count
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "StreamOverHttp failed: %s", target)
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        }
        out.flush()
    }

    override fun close() {
        serverSocket.close()
    }
}
