// Stand-in for the Spotify Web API wrapper, which no registry here serves. The Web API server
// can't be reached, so SpotifyService answers from an in-memory library, empty unless a caller
// fills it, and pages it by the offset and limit options with the total, as the server does.
package kaaes.spotify.webapi.android

import kaaes.spotify.webapi.android.models.Pager
import kaaes.spotify.webapi.android.models.PlaylistSimple
import kaaes.spotify.webapi.android.models.PlaylistTrack
import kaaes.spotify.webapi.android.models.SavedAlbum
import kaaes.spotify.webapi.android.models.UserPrivate

class SpotifyApi {
    private var accessToken: String? = null

    fun setAccessToken(accessToken: String?) = apply { this.accessToken = accessToken }

    val service: SpotifyService
        get() = SpotifyService(accessToken)
}

class SpotifyService(private val accessToken: String?) {
    companion object {
        const val OFFSET = "offset"
        const val LIMIT = "limit"

        /** The signed-in user's library. */
        val userId = "user"
        val savedAlbums = ArrayList<SavedAlbum>()
        val playlists = ArrayList<PlaylistSimple>()
        val playlistTracks = HashMap<String, List<PlaylistTrack>>()
    }

    private fun <T> page(items: List<T>, options: Map<String, Any>): Pager<T> {
        // No token throws IllegalStateException here, where the wrapper throws RetrofitError.
        checkNotNull(accessToken) { "401 Unauthorized" }
        val offset = options[OFFSET] as? Int ?: 0
        val limit = options[LIMIT] as? Int ?: 20
        return Pager(items.drop(offset).take(limit), offset, limit, items.size)
    }

    val me: UserPrivate
        get() = page(listOf(UserPrivate(userId)), mapOf()).items[0]

    fun getMySavedAlbums(options: Map<String, Any>) = page(savedAlbums, options)

    fun getMyPlaylists(options: Map<String, Any>) = page(playlists, options)

    fun getPlaylistTracks(userId: String, playlistId: String, options: Map<String, Any>): Pager<PlaylistTrack> {
        check(userId == SpotifyService.userId) { "404 Not Found" }
        return page(playlistTracks[playlistId] ?: throw IllegalStateException("404 Not Found"), options)
    }
}
