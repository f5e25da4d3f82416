package com.wellerio.android.jukebox.spotify

import io.reactivex.Observable
import kaaes.spotify.webapi.android.SpotifyService
import kaaes.spotify.webapi.android.models.Pager

object SpotifyFactory {
    /**
     * The limit asked for on every call. The offset does not advance by this value.
     */
    val PAGE_SIZE = 50

    /**
     * Emits every page of a paged Web API call in order: block gets the offset and limit options
     * and returns one page, and the next offset is asked for until the pages reach the total. An
     * error from block ends the stream with onError.
     */
    fun <T> createObservable(block: (Map<String, Any>) -> Pager<T>): Observable<Pager<T>> =
            Observable.create { e ->
                try {
                    var offset = 0
                    do {
                        // Each call gets a fresh options map holding the current offset and the
                        // fixed limit.
                        val pager = block(mapOf(SpotifyService.OFFSET to offset, SpotifyService.LIMIT to PAGE_SIZE))
                        e.onNext(pager)
                        // The offset advances by the items actually received. For a total of 120,
                        // the offsets are 0, 50 and 100, and paging stops when the offset reaches
                        // 120.
                        offset += pager.items.size
                    } while (pager.items.isNotEmpty() && offset < pager.total && !e.isDisposed)
                    e.onComplete()
                } catch (ex: Exception) {
                    // tryOnError drops the error without sending it to the global handler when the
                    // subscriber is already disposed.
                    e.tryOnError(ex)
                }
            }
}
