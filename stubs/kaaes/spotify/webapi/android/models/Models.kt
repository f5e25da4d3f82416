// Stand-in for the Spotify Web API wrapper's models (see SpotifyApi.kt): the fields the app reads.
package kaaes.spotify.webapi.android.models

/**
 * Holds only these four fields, while the wrapper's Pager also carries href, next and previous
 * links.
 */
class Pager<T>(val items: List<T>, val offset: Int, val limit: Int, val total: Int)

class Image(val url: String)

class ArtistSimple(val name: String)

open class TrackSimple(val name: String, val uri: String, val artists: List<ArtistSimple>)

open class AlbumSimple(val id: String, val name: String, val images: List<Image>)

class Album(id: String, name: String, images: List<Image>, val artists: List<ArtistSimple>, val tracks: Pager<TrackSimple>) :
        AlbumSimple(id, name, images)

class Track(name: String, uri: String, artists: List<ArtistSimple>, val album: AlbumSimple) : TrackSimple(name, uri, artists)

class SavedAlbum(val album: Album)

class PlaylistTrack(val track: Track)

class PlaylistTracksInformation(val total: Int)

class PlaylistSimple(val id: String, val name: String, val tracks: PlaylistTracksInformation)

class UserPrivate(val id: String)
