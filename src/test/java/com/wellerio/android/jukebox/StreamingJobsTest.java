/*
 * Checks the streaming data sources under Robolectric. Video rows written straight into
 * TrackProvider's Tracks table appear as singles and play one after another in the youtubeFrame.
 * Saved albums and playlists are seeded into the static lists of SpotifyService's companion,
 * fetched after a simulated sign-in and shown as albums. Sign-in is answered by returning the
 * redirect URI with a token to the activity's pending request. Main-looper idling and Host.waitFor
 * let background work finish.
 */
package com.wellerio.android.jukebox;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.albums.AlbumsFragment;
import com.wellerio.android.jukebox.content.TrackProvider;
import com.wellerio.android.jukebox.content.database.AlbumTable;
import com.wellerio.android.jukebox.playback.PlaybackService;
import com.wellerio.android.jukebox.screensaver.ScreenSaver;
import com.wellerio.android.jukebox.singles.SinglesFragment;
import com.wellerio.android.jukebox.singles.YouTubeItem;
import com.wellerio.android.jukebox.spotify.SpotifyHandler;
import com.wellerio.android.jukebox.spotify.SpotifyPlaylistDialogFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.PlaylistTracksInformation;
import kaaes.spotify.webapi.android.models.SavedAlbum;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TrackSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamingJobsTest {
    private final Host host = new Host();
    private JukeboxActivity activity;

    /**
     * The companion lists are static and outlive a test, so each test starts from an empty
     * library.
     */
    @Before
    public void emptyLibrary() {
        SpotifyService.Companion.getSavedAlbums().clear();
        SpotifyService.Companion.getPlaylists().clear();
        SpotifyService.Companion.getPlaylistTracks().clear();
    }

    /**
     * Takes the login activity the app started for a result and checks that its request code names
     * the expected flow. It then answers with an access token expiring in 3600 seconds, and idling
     * lets the activity handle the result.
     */
    private void signIn(int requestCode) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse(SpotifyHandler.REDIRECT_URI + "#access_token=token&token_type=Bearer&expires_in=3600")));
        Host.idle();
    }

    private static List<ArtistSimple> artist(String name) {
        return Collections.singletonList(new ArtistSimple(name));
    }

    @Test
    public void youTubeRowsShowAsSinglesAndPlayOneAfterAnother() throws Exception {
        activity = host.launch(true);
        TrackProvider provider = (TrackProvider) activity.getContentResolver()
                .acquireContentProviderClient(TrackProvider.AUTHORITY).getLocalContentProvider();
        SQLiteDatabase db = provider.getDatabaseHelper().getWritableDatabase();
        // Both rows belong to one album. Each uri ends in id plus the row's title, which the
        // player later shows as idAlpha or idBeta.
        long album = AlbumTable.INSTANCE.findOrInsertAlbum(db, "Channel", "Channel", null);
        for (String video : new String[]{"Alpha", "Beta"}) {
            ContentValues row = new ContentValues();
            row.put("uri", "https://youtu.be/id" + video);
            row.put("title", video);
            row.put("album", "Channel");
            row.put("album_id", album);
            db.insert("Tracks", null, row);
        }
        ContextExtensionsKt.setSinglesMode(activity, true);
        // Data source 4 is set on callProcessor directly with singles mode on, and both rows are
        // expected as YouTubeItem entries.
        provider.callProcessor.setDataSource(4);
        Host.idle();
        SinglesFragment singles = activity.getSinglesFragment();
        Host.waitFor(() -> singles.getFastAdapter().getAdapterItemCount() == 2);
        assertTrue(singles.getFastAdapter().getAdapterItem(0) instanceof YouTubeItem);
        // Idling lays out the list so its view holders exist to click.
        Host.idle();
        singles.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.waitFor(() -> activity.getPlaybackService().nowPlaying() != null);
        // After this second click the screen is expected to show idAlpha, and idBeta only after
        // onVideoEnded.
        singles.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.waitFor(() -> "idAlpha".equals(screen()));
        // With a five-minute screensaver timeout and five minutes of main-looper time passed, no
        // activity may start while a video plays.
        activity.setScreenSaverTimeout(JukeboxActivity.TIMEOUT_5);
        shadowOf(activity).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onVideoEnded();
        Host.waitFor(() -> "idBeta".equals(screen()));
        // After a pause and resume, the play menu item must still be handled.
        host.controller.pause().resume();
        assertTrue(Host.clickMenu(activity, R.id.menu_play));
    }

    private String screen() {
        android.view.ViewGroup frame = activity.findViewById(R.id.youtubeFrame);
        // Returns null when the frame is empty, otherwise the first child's text.
        return frame.getChildCount() == 0 ? null : ((TextView) frame.getChildAt(0)).getText().toString();
    }

    @Test
    public void spotifySavedAlbumsLoadOverSeveralPagesAndPlay() throws Exception {
        // Seeds 51 albums with one track each, where track i has uri spotify:track:i. All 51 must
        // load, with Album 50 at position 50.
        for (int i = 0; i < 51; i++) {
            TrackSimple track = new TrackSimple("Song " + i, "spotify:track:" + i, artist("Artist " + i));
            SpotifyService.Companion.getSavedAlbums().add(new SavedAlbum(new Album("a" + i, "Album " + i,
                    Collections.emptyList(), artist("Artist " + i), new Pager<>(Collections.singletonList(track), 0, 1, 1))));
        }
        activity = host.launch(true);
        Host.chooseSource(activity, 5);
        // Taken before sign-in. expires_in 3600 means 3,600,000 ms, so the expiry is checked to
        // lie between 3,599,000 ms and 3,601,000 ms plus the time elapsed since this point.
        long signedIn = System.currentTimeMillis();
        signIn(JukeboxActivity.RC_SPOTIFY_LOGIN_ALBUMS);
        assertEquals("token", ContextExtensionsKt.getSpotifyToken(activity));
        long expiry = ContextExtensionsKt.getSpotifyExpiration(activity) - signedIn;
        assertTrue(expiry >= 3599000 && expiry <= 3601000 + System.currentTimeMillis() - signedIn);
        AlbumsFragment albums = activity.getAlbumsFragment();
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 51);
        assertEquals("Album 50", albums.getFastAdapter().getAdapterItem(50).getAlbumName());
        // Enqueuing album 7's only track must start the player on spotify:track:7.
        activity.enqueueSong(albums.getFastAdapter().getAdapterItem(7).getTrackList().get(0).getId(), false);
        PlaybackService service = activity.getPlaybackService();
        Host.waitFor(() -> service.getSpotifyPlayer() != null && service.isPlaying());
        assertEquals("spotify:track:7", service.getSpotifyPlayer().getPlaybackState().getUri());
    }

    @Test
    public void spotifyPlaylistIsChosenInItsDialogAndLoaded() throws Exception {
        SpotifyService.Companion.getPlaylists().add(new PlaylistSimple("p1", "Road", new PlaylistTracksInformation(2)));
        SpotifyService.Companion.getPlaylistTracks().put("p1", Arrays.asList(
                new PlaylistTrack(new Track("One", "spotify:track:one", artist("Ann"), new AlbumSimple("x", "First", Collections.emptyList()))),
                new PlaylistTrack(new Track("Two", "spotify:track:two", artist("Bob"), new AlbumSimple("y", "Second", Collections.emptyList())))));
        activity = host.launch(true);
        Host.chooseSource(activity, 6);
        // Network work queued on the io scheduler during sign-in waits in this TestScheduler, so
        // the dialog exists and goes through a pause and resume before any playlist arrives.
        // triggerActions then runs the queued work after the normal schedulers are restored.
        TestScheduler network = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> network);
        signIn(JukeboxActivity.RC_SPOTIFY_LOGIN_PLAYLISTS);
        SpotifyPlaylistDialogFragment dialog = Host.fragment(activity, SpotifyPlaylistDialogFragment.class);
        host.controller.pause().resume();
        RxJavaPlugins.reset();
        network.triggerActions();
        Host.waitFor(() -> dialog.getAdapter().getCount() == 1);
        // The label combines the playlist name with its two-track count.
        assertEquals("Road [2 tracks]", dialog.getAdapter().getItem(0).toString());
        // Picking the playlist loads its two tracks, which come from two different albums, as two
        // album items.
        Host.clickDialogItem(dialog, 0);
        AlbumsFragment albums = activity.getAlbumsFragment();
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 2);
        assertEquals("Two", albums.getFastAdapter().getAdapterItem(1).getTrackList().get(0).getName());
        // Setting the expiry to now makes the saved token stale, so a fresh launch must ask for
        // login again with the RE_UP request code.
        ContextExtensionsKt.setSpotifyExpiration(activity, System.currentTimeMillis());
        JukeboxActivity restarted = new Host().launch(true);
        assertEquals(JukeboxActivity.RC_SPOTIFY_LOGIN_RE_UP, shadowOf(restarted).getNextStartedActivityForResult().requestCode);
    }
}
