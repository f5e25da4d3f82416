/*
 * Drives the jukebox end to end under Robolectric. Each test launches JukeboxActivity through Host
 * and picks a music source, a menu item or a key as a user would. It then runs the main looper
 * until the adapters, the playback queue or the started intents show the expected result. Every
 * test instance installs MediaStoreStandIn with three albums, six media rows and one playlist. The
 * helpers albums, queue and loadMediaStore wrap the waiting, so each test reads as a sequence of
 * user steps and checks.
 */
package com.wellerio.android.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.albums.AlbumItem;
import com.wellerio.android.jukebox.albums.AlbumsFragment;
import com.wellerio.android.jukebox.albums.LoadProgressFragment;
import com.wellerio.android.jukebox.app.WhatsNew;
import com.wellerio.android.jukebox.content.loader.LoaderHelpers;
import com.wellerio.android.jukebox.dialog.FeatureNotAvailableDialogFragment;
import com.wellerio.android.jukebox.dialog.PlaylistSelectorDialogFragment;
import com.wellerio.android.jukebox.playback.PlaybackService;
import com.wellerio.android.jukebox.playback.QEntry;
import com.wellerio.android.jukebox.screensaver.ScreenSaver;
import com.wellerio.android.jukebox.singles.SinglesFragment;
import com.wellerio.android.jukebox.singles.SinglesItem;
import com.wellerio.android.jukebox.views.AlbumView;
import com.wellerio.android.jukebox.views.FilterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Listing wseemann.media for instrumentation lets ShadowFFmpegRetriever stand in for that
 * package's classes in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpegRetriever.class, instrumentedPackages = "wseemann.media")
public class JobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Media rows point at album ids 1 to 3. Row 12 carries false, and the tests below count only
     * two tracks for album 1. Playlist 5 holds rows 21 and 30, which belong to albums 2 and 3.
     */
    private final MediaStoreStandIn media = MediaStoreStandIn.install()
            .album(1, "Blue Train", "John Coltrane", 1957).album(2, "Kind of Blue", "Miles Davis", 1959)
            .album(3, "Giant Steps", "John Coltrane", 1960)
            .media(10, "Moment's Notice", "John Coltrane", 1, true, null)
            .media(11, "Blue Train", "John Coltrane", 1, true, null)
            .media(12, "Voice Memo", "John Coltrane", 1, false, null)
            .media(20, "So What", "Miles Davis", 2, true, null)
            .media(21, "Freddie Freeloader", "Miles Davis", 2, true, null)
            .media(30, "Naima", "John Coltrane", 3, true, null)
            .playlist(5, "Evening", 21, 30);

    private JukeboxActivity activity;

    /**
     * Polls through Host.waitFor, which fails with an AssertionError if the count does not match
     * within 20 seconds.
     */
    private AlbumsFragment albums(int count) throws Exception {
        AlbumsFragment albums = activity.getAlbumsFragment();
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == count);
        return albums;
    }

    private List<String> albumNames(AlbumsFragment albums) {
        List<String> names = new ArrayList<>();
        for (AlbumItem item : albums.getFastAdapter().getAdapterItems()) names.add(item.getAlbumName());
        return names;
    }

    /**
     * waitFor with a condition that is already true idles the main looper once. The sleep and the
     * second idle let results posted from other threads in that time reach the queue before it is
     * read.
     */
    private List<String> queue() throws Exception {
        Host.waitFor(() -> true);
        Thread.sleep(100);
        Host.idle();
        List<String> titles = new ArrayList<>();
        for (QEntry entry : activity.getPlaybackService().getPlaybackQueue()) titles.add(entry.getTitle());
        return titles;
    }

    /**
     * Chooser row 0 loads the whole media database, which gives the fixture's three albums.
     */
    private AlbumsFragment loadMediaStore() throws Exception {
        activity = host.launch(true);
        Host.chooseSource(activity, 0);
        return albums(3);
    }

    @Test
    public void startBindsTheServiceAndShowsAlbumsAndWhatsNewOnce() {
        activity = host.launch(true);
        assertNotNull(activity.getPlaybackService());
        assertNotNull(activity.getAlbumsFragment());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("new"));
        // The first launch shows the "new" fragment and records 28. A second Host launch in the
        // same application then shows no "new" fragment.
        assertEquals(28, ContextExtensionsKt.getLastWhatsNew(activity));
        assertNull(new Host().launch(true).getFragmentManager().findFragmentByTag("new"));
    }

    @Test
    public void startWithoutStoragePermissionFinishes() {
        // Denying the storage permission makes the activity finish.
        assertTrue(host.launch(false).isFinishing());
    }

    @Test
    public void loadEntireMusicDatabaseShowsItsAlbums() throws Exception {
        AlbumsFragment albums = loadMediaStore();
        AlbumItem first = albums.getFastAdapter().getAdapterItem(0);
        // The albums appear in id order 1, 2, 3, which is also their year order.
        assertEquals(Arrays.asList("Blue Train", "Kind of Blue", "Giant Steps"), albumNames(albums));
        // Three rows name album 1, but the row flagged false is not among its tracks, which leaves
        // two.
        assertEquals(2, first.getTrackList().size());
        AlbumView card = (AlbumView) albums.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("John Coltrane", card.getText1().getText().toString());
        assertEquals("01 - Blue Train", card.getText2().getText().toString());
        // Track rows carry a two-digit number counted from 01, so index 1 reads 02.
        assertEquals("02 - Blue Train", card.getTracksAdapter().getItem(1).toString());
    }

    @Test
    public void loadPlaylistCopiesItsTracksAndAlbums() throws Exception {
        activity = host.launch(true);
        Host.chooseSource(activity, 1);
        // Chooser row 1 opens the playlist selector. Its row 0 is playlist 5, whose tracks 21 and
        // 30 bring in albums 2 and 3 only.
        Host.clickDialogItem(Host.fragment(activity, PlaylistSelectorDialogFragment.class), 0);
        AlbumsFragment albums = albums(2);
        assertEquals(3, ContextExtensionsKt.getDataSource(activity));
        assertEquals(Arrays.asList("Kind of Blue", "Giant Steps"), albumNames(albums));
        assertEquals("Freddie Freeloader", albums.getFastAdapter().getAdapterItem(0).getTrackList().get(0).getName());
    }

    @Test
    public void loadFolderReadsTagsAndAttachesFolderArt() throws Exception {
        File root = folder.newFolder("music");
        File first = tagged(root, "One/a.mp3", "Ann", "First", "Song A");
        tagged(root, "One/b.mp3", "Ann", "First", "Song B");
        tagged(root, "Two/c.mp3", "Bob", "Second", "Song C");
        // This file gets no tags and is not counted, so album Second ends up with one track.
        assertTrue(new File(root, "Two/untagged.mp3").createNewFile());
        // cover.jpg sits beside the first album's files and is expected as its art. The other
        // folder has no image, so its art stays null.
        File cover = new File(first.getParentFile(), "cover.jpg");
        assertTrue(cover.createNewFile());
        activity = host.launch(true);
        Host.chooseSource(activity, 2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker result is a provider URI ending in "/root" plus the folder's absolute path,
        // and the load path stored from it must be that folder path.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.wellerio.android.jukebox.provider/root" + root.getPath())));
        AlbumsFragment albums = albums(2);
        assertEquals(root.getPath(), ContextExtensionsKt.getLoadPath(activity));
        for (AlbumItem album : albums.getFastAdapter().getAdapterItems()) {
            boolean isFirst = album.getAlbumName().equals("First");
            assertEquals(isFirst ? 2 : 1, album.getTrackList().size());
            assertEquals(isFirst ? cover.getPath() : null, album.getAlbumArt());
        }
    }

    /**
     * Creates an empty file at path under root, with any missing parent folders, and registers its
     * tags so the metadata retriever shadow reports them for that path.
     */
    private static File tagged(File root, String path, String artist, String album, String title) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        Host.tag(file.getPath(), artist, album, title);
        return file;
    }

    @Test
    public void runningLoadShowsProgressAndStopCancelsIt() throws Exception {
        // The latch is set before the load starts and counted down only after the stop has been
        // confirmed below.
        media.gate = new java.util.concurrent.CountDownLatch(1);
        activity = host.launch(true);
        Host.chooseSource(activity, 1);
        Host.clickDialogItem(Host.fragment(activity, PlaylistSelectorDialogFragment.class), 0);
        Host.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.loadProgress) instanceof LoadProgressFragment);
        // Progress is posted by hand: 1 album and 4 tracks must show as "Albums: 1\nTracks: 4" in
        // the progress view.
        LoaderHelpers.INSTANCE.sendProgress(activity, 0.5f, 1, 4);
        Host.idle();
        View progress = activity.findViewById(R.id.loadProgress);
        assertNotNull(Host.findText(progress, "Albums: 1\nTracks: 4"));
        // The close button asks first, and the positive button of that dialog stops the load.
        progress.findViewById(R.id.close).performClick();
        Host.idle();
        AlertDialog stop = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        media.gate.countDown();
        Host.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.loadProgress) == null);
        // Once the progress view is gone, the cancelled load must leave the loading flag off and,
        // after the pause, no albums at all.
        assertFalse(ContextExtensionsKt.isLoading(activity));
        Thread.sleep(200);
        assertEquals(0, albums(0).getFastAdapter().getAdapterItemCount());
    }

    @Test
    public void browseSortsChangesLayoutAndGoesBackToTheStart() throws Exception {
        AlbumsFragment albums = loadMediaStore();
        Host.clickMenu(activity, R.id.sortOrder);
        DialogFragment sort = Host.fragment(activity, com.wellerio.android.jukebox.dialog.SortOrderDialogFragment.class);
        // Sort row 1, applied with the positive button, puts the album names in alphabetical
        // order.
        Host.clickDialogItem(sort, 1);
        ((AlertDialog) sort.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> albumNames(albums).equals(Arrays.asList("Blue Train", "Giant Steps", "Kind of Blue")));
        Host.clickMenu(activity, R.id.album_layout);
        // Layout picker row 3 gives a grid of two columns; row 0 is picked again before scrolling.
        Host.clickDialogItem(Host.fragment(activity, com.wellerio.android.jukebox.albums.AlbumLayoutPicker.class), 3);
        assertEquals(2, ((GridLayoutManager) albums.recyclerView.getLayoutManager()).getSpanCount());
        Host.clickMenu(activity, R.id.album_layout);
        Host.clickDialogItem(Host.fragment(activity, com.wellerio.android.jukebox.albums.AlbumLayoutPicker.class), 0);
        albums.recyclerView.scrollToPosition(2);
        Host.idle();
        // Pressing back while scrolled down returns the list to its first item instead of
        // finishing the activity.
        activity.onBackPressed();
        Host.idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, albums.getLayoutManager().findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void singlesPairSidesPerArtistAndModesSwap() throws Exception {
        loadMediaStore();
        Host.clickMenu(activity, R.id.singles_mode);
        SinglesFragment singles = activity.getSinglesFragment();
        // The first artist's three music tracks make two records, the second being track 30 with
        // no B side. The second artist's two tracks make the third record.
        Host.waitFor(() -> singles.getFastAdapter().getAdapterItemCount() == 3);
        List<String> sides = new ArrayList<>();
        for (Object item : singles.getFastAdapter().getAdapterItems()) {
            SinglesItem single = (SinglesItem) item;
            sides.add(single.getTrackA().getName() + "/" + (single.getTrackB() == null ? "" : single.getTrackB().getName()));
        }
        assertEquals(Arrays.asList("Blue Train/Moment's Notice", "Naima/", "Freddie Freeloader/So What"), sides);
        // Detaching and reattaching rebuilds the fragment's view, and the three records must load
        // again.
        activity.getFragmentManager().beginTransaction().detach(singles).commitNow();
        activity.getFragmentManager().beginTransaction().attach(singles).commitNow();
        Host.waitFor(() -> singles.getFastAdapter().getAdapterItemCount() == 3);
        Host.clickMenu(activity, R.id.albums_mode);
        assertNotNull(activity.getAlbumsFragment());
        // Albums mode replaces singles, so the singles fragment is gone.
        assertNull(activity.getSinglesFragment());
    }

    @Test
    public void enqueueByTapLongPressAlbumCardAndKeypad() throws Exception {
        AlbumsFragment albums = loadMediaStore();
        AlbumView card = (AlbumView) albums.recyclerView.findViewHolderForAdapterPosition(0);
        ListView tracks = card.getTracksListView();
        // A tap on track row 1 enqueues just that track.
        tracks.performItemClick(null, 1, tracks.getItemIdAtPosition(1));
        assertEquals(Arrays.asList("Blue Train"), queue());
        // The album info area enqueues the whole album, with both tracks added after the entry
        // already queued.
        card.itemView.findViewById(R.id.album_info).performClick();
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "Blue Train"), queue());
        // A long press on row 0 adds that track once more, which gives four entries.
        card.onItemLongClick(tracks, null, 0, tracks.getItemIdAtPosition(0));
        assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "Moment's Notice", "Blue Train"), queue());
        // Clearing keeps the playing entry. On the number pad, 0 2 0 2 picks album 2, track 2,
        // which is track 21.
        Host.clickMenu(activity, R.id.clear_queue);
        Host.clickMenu(activity, R.id.menu_toggle_numbers);
        Host.press(activity, "0", "2", "0", "2");
        assertEquals(Arrays.asList("Blue Train", "Freddie Freeloader"), queue());
        // There is no album 09, so 0 9 0 1 leaves the queue unchanged.
        Host.press(activity, "0", "9", "0", "1");
        assertEquals(Arrays.asList("Blue Train", "Freddie Freeloader"), queue());
    }

    @Test
    public void playQueueThroughTheMenuAndRestoreIt() throws Exception {
        loadMediaStore();
        PlaybackService service = activity.getPlaybackService();
        // The queue keeps the enqueue order, and playback has started by the time the queue is
        // read.
        for (long id : new long[]{10, 11, 20, 21}) activity.enqueueSong(id, false);
        assertEquals(Arrays.asList("Moment's Notice", "Blue Train", "So What", "Freddie Freeloader"), queue());
        assertTrue(service.isPlaying());
        ListView queueList = activity.findViewById(R.id.queueList);
        // A long press on queue row 2 removes that entry, which is track 20.
        queueList.getOnItemLongClickListener().onItemLongClick(queueList, null, 2, 0);
        assertEquals(Arrays.asList("Moment's Notice", "Blue Train", "Freddie Freeloader"), queue());
        // A second service, created and bound in the same application, must come up with the
        // trimmed queue of three entries ending in track 21.
        PlaybackService restored = Robolectric.buildService(PlaybackService.class).create().get();
        restored.onBind(null);
        Host.waitFor(() -> restored.getPlaybackQueue().size() == 3);
        assertEquals(21, restored.getPlaybackQueue().get(2).getTrackId());
        // next moves the head to the second entry, and menu_prev brings back the earlier order.
        Host.clickMenu(activity, R.id.next);
        assertEquals("Blue Train", queue().get(0));
        Host.clickMenu(activity, R.id.menu_prev);
        assertEquals(Arrays.asList("Moment's Notice", "Blue Train", "Freddie Freeloader"), queue());
        // Clearing leaves only the playing entry. With random on, next still leaves one entry, and
        // playback keeps running.
        Host.clickMenu(activity, R.id.clear_queue);
        assertEquals(Arrays.asList("Moment's Notice"), queue());
        Host.clickMenu(activity, R.id.menu_random);
        Host.clickMenu(activity, R.id.next);
        assertEquals(1, queue().size());
        assertTrue(service.isPlaying());
        // clickMenu returns false for an item that is not offered, so these asserts also check
        // that pause and play are available in the states reached.
        assertTrue(Host.clickMenu(activity, R.id.menu_pause));
        assertFalse(service.isPlaying());
        assertTrue(Host.clickMenu(activity, R.id.menu_play));
        assertTrue(service.isPlaying());
        // Unbinding the service leaves exactly one notification posted.
        service.onUnbind(null);
        assertEquals(1, shadowOf((android.app.NotificationManager) activity.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void filterNarrowsAlbumsTracksAndSingles() throws Exception {
        AlbumsFragment albums = loadMediaStore();
        // The filter's action view is driven directly. "naima" matches one album, and that album's
        // card then lists only the matching track.
        android.view.MenuItem item = Host.menu(activity).findItem(R.id.filter);
        item.expandActionView();
        ((FilterView) item.getActionView()).setQuery("naima", false);
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 1);
        Host.idle();
        AlbumView card = (AlbumView) albums.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(1, card.getTracksAdapter().getCount());
        // Collapsing the filter brings back all three albums.
        item.collapseActionView();
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 3);
        Host.clickMenu(activity, R.id.menu_toggle_keyboard);
        // Letters typed on the on-screen keyboard filter as well, regardless of case: S O matches
        // only album 2, through track 20.
        Host.press(activity, "S", "O");
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 1);
        assertEquals("Kind of Blue", albums.getFastAdapter().getAdapterItem(0).getAlbumName());
        // Eight seconds of main looper time drop the typed filter, and all three albums return.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 3);
        Host.clickMenu(activity, R.id.singles_mode);
        SinglesFragment singles = activity.getSinglesFragment();
        Host.waitFor(() -> singles.getFastAdapter().getAdapterItemCount() == 3);
        Host.press(activity, "N", "A", "I");
        Host.waitFor(() -> singles.getFastAdapter().getAdapterItemCount() == 1);
    }

    @Test
    public void screenSaverStartsAfterTheChosenTimeoutAndClosesOnTouch() throws Exception {
        activity = host.launch(true);
        Host.clickMenu(activity, R.id.menu_ss_5);
        assertEquals(JukeboxActivity.TIMEOUT_5, ContextExtensionsKt.getScreenSaverTimeout(activity));
        // Earlier started activities are cleared so they are not mistaken for the screen saver.
        // Four idle minutes start nothing, and the fifth minute starts ScreenSaver.
        shadowOf(activity).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSaver.class.getName(), started.getComponent().getClassName());
        ScreenSaver saver = Robolectric.buildActivity(ScreenSaver.class, started).setup().get();
        // A single touch-down is enough to finish the screen saver.
        saver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void numbersKeyboardAndChromeToggle() {
        activity = host.launch(true);
        android.view.ViewGroup rows = activity.findViewById(R.id.buttonContainer);
        // The number pad adds two rows and the keyboard three more, and with both toggled off the
        // button area is hidden.
        Host.clickMenu(activity, R.id.menu_toggle_numbers);
        assertEquals(2, rows.getChildCount());
        Host.clickMenu(activity, R.id.menu_toggle_keyboard);
        assertEquals(5, rows.getChildCount());
        Host.clickMenu(activity, R.id.menu_toggle_numbers);
        Host.clickMenu(activity, R.id.menu_toggle_keyboard);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLayout).getVisibility());
        View art = activity.findViewById(R.id.albumViewImage);
        // Each long press on the album art toggles the action bar.
        art.performLongClick();
        Host.idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        art.performLongClick();
        Host.idle();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aboutAndWhatsNewOpen() {
        activity = host.launch(true);
        Host.clickMenu(activity, R.id.about);
        assertEquals(LibsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("new")).dismiss();
        // The "new" dialog from the launch was dismissed just above, so the fragment found next is
        // the one this menu item opens.
        Host.clickMenu(activity, R.id.whatsNew);
        WhatsNew.WhatsNewDialogFragment whatsNew = Host.fragment(activity, WhatsNew.WhatsNewDialogFragment.class);
        assertTrue(whatsNew.getText().toString().startsWith("Version 5.5.0\n"));
    }

    @Test
    public void upgradePromptsOpenTheMarket() {
        activity = host.launch(true);
        // Child 1 of the upgrade banner opens the market listing for this package.
        shadowOf(activity).clearNextStartedActivities();
        ((android.view.ViewGroup) activity.findViewById(R.id.goProBanner)).getChildAt(1).performClick();
        assertEquals(Uri.parse("market://details?id=com.wellerio.android.jukebox"), shadowOf(activity).getNextStartedActivity().getData());
        // ifEnabled with false brings up FeatureNotAvailableDialogFragment, whose positive button
        // also opens a market link.
        activity.ifEnabled(false, () -> { });
        Host.idle();
        DialogFragment prompt = Host.fragment(activity, FeatureNotAvailableDialogFragment.class);
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
