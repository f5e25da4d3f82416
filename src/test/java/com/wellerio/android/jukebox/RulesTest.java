/*
 * Checks rules of the content layer, file-name matching, layout and dialogs under Robolectric.
 * Most tests launch JukeboxActivity through Host and then reach the in-process TrackProvider
 * behind its resolver to read or write its database directly. They switch the data source through
 * the ContextExtensionsKt setters and drive dialogs with Host helpers. The main looper is idled
 * after each step so that fragments and clicks take effect. The folder rule supplies a file for
 * the media store and an empty directory to load.
 */
package com.wellerio.android.jukebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.albums.AlbumLayout;
import com.wellerio.android.jukebox.albums.AlbumsFragment;
import com.wellerio.android.jukebox.content.TrackProvider;
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor;
import com.wellerio.android.jukebox.content.database.AlbumTable;
import com.wellerio.android.jukebox.content.database.TrackTable;
import com.wellerio.android.jukebox.content.loader.LoaderHelpers;
import com.wellerio.android.jukebox.dialog.SmbOptionsDialog;
import com.wellerio.android.jukebox.dialog.SortOrderDialogFragment;
import com.wellerio.android.jukebox.dialog.YouTubePlaylistSelector;

import io.reactivex.ObservableOnSubscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit creates this directory before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();

    /**
     * getLocalContentProvider returns the provider object itself. That gives access to
     * getDatabaseHelper and callProcessor, which the resolver does not expose.
     */
    private TrackProvider provider(JukeboxActivity activity) {
        return (TrackProvider) activity.getContentResolver().acquireContentProviderClient(TrackProvider.AUTHORITY).getLocalContentProvider();
    }

    /**
     * Returns {minyear, maxyear}; the moveToFirst assert fails the test here if the album row is
     * missing.
     */
    private static int[] years(SQLiteDatabase db, long album) {
        try (Cursor c = db.rawQuery("SELECT minyear, maxyear FROM Albums WHERE _id=" + album, null)) {
            assertTrue(c.moveToFirst());
            return new int[]{c.getInt(0), c.getInt(1)};
        }
    }

    @Test
    public void albumsAreFoundByTitleAndArtistAndWidenTheirYears() {
        SQLiteDatabase db = provider(host.launch(true)).getDatabaseHelper().getWritableDatabase();
        // Trace: 1990 inserts the row; 1995 finds it by the same artist and title and raises
        // maxyear; 1988 lowers minyear; null leaves both years alone. The result is 1988 to 1995.
        // A different artist with the same title gets its own row.
        long album = AlbumTable.INSTANCE.findOrInsertAlbum(db, "Ann", "First", 1990);
        assertEquals(album, AlbumTable.INSTANCE.findOrInsertAlbum(db, "Ann", "First", 1995));
        assertEquals(album, AlbumTable.INSTANCE.findOrInsertAlbum(db, "Ann", "First", 1988));
        assertEquals(album, AlbumTable.INSTANCE.findOrInsertAlbum(db, "Ann", "First", null));
        assertEquals(1988, years(db, album)[0]);
        assertEquals(1995, years(db, album)[1]);
        assertNotEquals(album, AlbumTable.INSTANCE.findOrInsertAlbum(db, "Bob", "First", 1990));
    }

    @Test
    public void tracksFallBackToTheTrackArtistAndTheFolderName() {
        SQLiteDatabase db = provider(host.launch(true)).getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "Song");
        values.put("artist", "Ann");
        // The values carry no album, so the folder name passed last becomes the album. album_id is
        // the album row for the track's artist and that name, and the later findOrInsertAlbum with
        // a null year returns that same id.
        ContentValues row = TrackTable.INSTANCE.insert(db, "file:///music/Road/song.mp3", values, "Road");
        assertEquals("Road", row.getAsString("album"));
        assertEquals(AlbumTable.INSTANCE.findOrInsertAlbum(db, "Ann", "Road", null), (long) row.getAsLong("album_id"));
        ContentValues noArtist = new ContentValues();
        noArtist.put("title", "Nobody");
        try {
            // Without an artist, the insert is refused with IllegalArgumentException.
            TrackTable.INSTANCE.insert(db, "file:///x.mp3", noArtist, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loaderNameRulesAndProgress() {
        // Extension checks ignore case. Album art must be named cover or folder with an image
        // extension; a leading dot, another base name or a text extension is rejected.
        assertTrue(LoaderHelpers.INSTANCE.isAudio("Track 01.FLAC"));
        assertFalse(LoaderHelpers.INSTANCE.isAudio("notes.txt"));
        assertTrue(LoaderHelpers.INSTANCE.isAlbumArt("Cover.JPG"));
        assertTrue(LoaderHelpers.INSTANCE.isAlbumArt("folder.png"));
        assertFalse(LoaderHelpers.INSTANCE.isAlbumArt(".cover.jpg"));
        assertFalse(LoaderHelpers.INSTANCE.isAlbumArt("photo.jpg"));
        assertFalse(LoaderHelpers.INSTANCE.isAlbumArt("cover.txt"));
        // The expected value is 0.2 + (0.6 - 0.2) × 1/4 = 0.3, a quarter of the way through the
        // range.
        assertEquals(0.3f, LoaderHelpers.INSTANCE.subProgress(0.2f, 0.6f, 1, 4), 1e-6);
    }

    @Test
    public void layoutsClampAndAlbumNumbersWidenWithTheCount() {
        // Out-of-range ints clamp to the nearest layout: -1 gives ONE and 9 gives FOUR.
        assertEquals(AlbumLayout.ONE, AlbumLayout.Companion.fromInt(-1));
        assertEquals(AlbumLayout.FOUR, AlbumLayout.Companion.fromInt(9));
        assertEquals(AlbumLayout.TWO_VERTICAL, AlbumLayout.Companion.fromInt(2));
        AlbumsFragment albums = new AlbumsFragment();
        // Pairs of album count and expected digits, never fewer than two: 7 and 99 give 2, 100 and
        // 250 give 3, and 1000 gives 4.
        int[][] digits = {{7, 2}, {99, 2}, {100, 3}, {250, 3}, {1000, 4}};
        for (int[] d : digits) {
            albums.setAlbumCount(d[0]);
            assertEquals(d[1], albums.getAlbumDigits());
        }
    }

    @Test
    public void trackProviderAnswersPerDataSource() throws Exception {
        JukeboxActivity activity = host.launch(true);
        // The file holds one byte, 7, so reading it back proves which file openFile opened.
        File song = folder.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(7);
        }
        // The media store gets album 1 and a music row with id 10 whose _data is the song file.
        // TrackProvider's own Tracks table is still empty at this point.
        MediaStoreStandIn.install().album(1, "First", "Ann", 1990).media(10, "Song", "Ann", 1, true, song.getPath());
        TrackProvider provider = provider(activity);
        Uri track = Uri.withAppendedPath(TrackProvider.TRACKS_URI, "10");
        // CONTENT_URI/playlists is a path the provider rejects under every data source tried
        // below.
        Uri invalid = Uri.withAppendedPath(TrackProvider.CONTENT_URI, "playlists");
        // An empty result still carries every AlbumTable schema column, with album at index 1.
        try (Cursor none = activity.getContentResolver().query(TrackProvider.ALBUMS_URI, null, null, null, null)) {
            assertEquals(0, none.getCount());
            assertEquals(AlbumTable.INSTANCE.getSCHEMA().size(), none.getColumnCount());
            assertEquals(1, none.getColumnIndex("album"));
        }
        try (Cursor none = activity.getContentResolver().query(TrackProvider.TRACKS_URI, null, null, null, null)) {
            assertTrue(none.getColumnIndex("title") >= 0);
        }
        for (int source : new int[]{0, 2, 3}) {
            ContextExtensionsKt.setDataSource(activity, source);
            try {
                provider.query(invalid, null, null, null, null);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        ContextExtensionsKt.setDataSource(activity, 2);
        // With data source 2, the track id resolves through the media store row's _data, so the
        // byte read back is 7.
        try (ParcelFileDescriptor fd = provider.openFile(track, "r"); FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(7, in.read());
        }
        ContextExtensionsKt.setDataSource(activity, 3);
        // With data source 3, openFile returns null until a Tracks row with id 10 holds the file's
        // uri.
        assertNull(provider.openFile(track, "r"));
        ContentValues row = new ContentValues();
        row.put("_id", 10);
        row.put("uri", Uri.fromFile(song).toString());
        provider.getDatabaseHelper().getWritableDatabase().insert("Tracks", null, row);
        try (ParcelFileDescriptor fd = provider.openFile(track, "r")) {
            assertNotNull(fd);
        }
        ContextExtensionsKt.setDataSource(activity, 0);
        // With data source 0, openFile throws instead.
        try {
            provider.openFile(track, "r");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void smbUrlsAndSortOrderChoice() {
        SmbOptionsDialog smb = new SmbOptionsDialog();
        // Host and path are joined under the smb scheme, and the slashes around the path are
        // trimmed to a single trailing slash.
        assertEquals("smb://nas/music/rock/", smb.buildUrl("nas", "music/rock"));
        assertEquals("smb://nas/music/", smb.buildUrl("nas", "/music/"));
        JukeboxActivity activity = host.launch(true);
        // With album ASC saved, the dialog checks item 1. Picking item 2 and pressing OK saves
        // artist ASC, album ASC.
        ContextExtensionsKt.setAlbumSortOrder(activity, "album ASC");
        new SortOrderDialogFragment().show(activity.getFragmentManager(), "sort");
        // show commits the fragment on the main looper, so the looper is idled before
        // findFragmentByTag.
        Host.idle();
        AlertDialog dialog = (AlertDialog) ((SortOrderDialogFragment) activity.getFragmentManager().findFragmentByTag("sort")).getDialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        Host.clickDialogItem((SortOrderDialogFragment) activity.getFragmentManager().findFragmentByTag("sort"), 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("artist ASC, album ASC", ContextExtensionsKt.getAlbumSortOrder(activity));
        // Reopening the dialog and pressing OK without a pick keeps the saved order.
        new SortOrderDialogFragment().show(activity.getFragmentManager(), "again");
        Host.idle();
        ((AlertDialog) ((SortOrderDialogFragment) activity.getFragmentManager().findFragmentByTag("again")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("artist ASC, album ASC", ContextExtensionsKt.getAlbumSortOrder(activity));
    }

    @Test
    public void accountsPermissionOpensTheYouTubeSelectorOnlyWhenGranted() {
        JukeboxActivity activity = host.launch(true);
        String[] accounts = {Manifest.permission.GET_ACCOUNTS};
        // An empty result array, as for a cancelled request, and a denial must both leave the
        // selector unopened and the activity running.
        activity.onRequestPermissionsResult(JukeboxActivity.RC_GET_ACCOUNTS, accounts, new int[0]);
        activity.onRequestPermissionsResult(JukeboxActivity.RC_GET_ACCOUNTS, accounts, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertNull(Host.fragment(activity, YouTubePlaylistSelector.class));
        assertFalse(activity.isFinishing());
        // The permission is also granted in the shadow application, so a check against the system
        // agrees with the reported result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(JukeboxActivity.RC_GET_ACCOUNTS, accounts, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        YouTubePlaylistSelector selector = Host.fragment(activity, YouTubePlaylistSelector.class);
        assertNotNull(selector);
        // Cancelling the account pick leaves no account name saved.
        selector.onActivityResult(YouTubePlaylistSelector.Companion.getREQUEST_CODE_PICK_ACCOUNT(), Activity.RESULT_CANCELED, null);
        assertNull(ContextExtensionsKt.getAccountName(activity));
    }

    @Test
    public void aNewLoadClearsWhatTheLoaderBeforeItStillWrote() throws Exception {
        JukeboxActivity activity = host.launch(true);
        TrackProvider provider = provider(activity);
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean release = new AtomicBoolean();
        // This load counts down started and then blocks in the background, spinning until release
        // is set. Only after that does it write a Stale row.
        provider.callProcessor.load((ObservableOnSubscribe<Object>) e -> {
            started.countDown();
            while (!release.get()) Thread.yield();
            ContentValues row = new ContentValues();
            row.put("title", "Stale");
            provider.getDatabaseHelper().getWritableDatabase().insert("Tracks", null, row);
        });
        // Waiting on started makes sure the first load is running before the folder load begins.
        started.await();
        // Loads the empty temporary folder while the first load is still blocked.
        activity.getContentResolver().call(TrackProvider.CONTENT_URI,
                TrackProviderCallProcessor.Companion.getCALL_LOAD_FOLDER(), folder.getRoot().getPath(), null);
        // Only now may the first load write its row. The test expects the newer load to leave
        // Tracks empty once loading ends.
        release.set(true);
        Host.waitFor(() -> !ContextExtensionsKt.isLoading(activity));
        assertEquals(0, DatabaseUtils.queryNumEntries(provider.getDatabaseHelper().getReadableDatabase(), "Tracks"));
    }
}
