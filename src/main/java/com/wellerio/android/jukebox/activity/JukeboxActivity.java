/*
 * Runs the jukebox screen: it binds to PlaybackService and refreshes the queue list, now-playing
 * art, info panel and options menu whenever the service connects or a queue or playback broadcast
 * arrives. A preference picks which library fragment (albums or singles) fills the shared fragment
 * container, and preference changes swap fragments, loading indicators and art/video frames at
 * runtime. When the data source is YouTube, a YouTubePlayerFragment plays the service's current
 * entry, and each video end or error advances the service's queue. A handler-driven screen saver
 * starts after the stored inactivity timeout and is rescheduled on every user interaction and on
 * onStart. The service reference is null until onServiceConnected, and the YouTube player is null
 * until initialization succeeds and again after onPause, so most entry points check for null
 * first.
 */
package com.wellerio.android.jukebox.activity;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellerio.android.jukebox.ContextExtensionsKt;
import com.wellerio.android.jukebox.R;
import com.wellerio.android.jukebox.adapters.PlaybackQueueAdapter;
import com.wellerio.android.jukebox.albums.AlbumItem;
import com.wellerio.android.jukebox.albums.AlbumLayoutPicker;
import com.wellerio.android.jukebox.albums.AlbumsFragment;
import com.wellerio.android.jukebox.albums.LoadProgressFragment;
import com.wellerio.android.jukebox.albums.TrackItem;
import com.wellerio.android.jukebox.app.WhatsNew;
import com.wellerio.android.jukebox.content.TrackProvider;
import com.wellerio.android.jukebox.content.TrackProviderCallProcessor;
import com.wellerio.android.jukebox.dialog.FeatureNotAvailableDialogFragment;
import com.wellerio.android.jukebox.dialog.MusicSourceSelector;
import com.wellerio.android.jukebox.playback.PlaybackService;
import com.wellerio.android.jukebox.playback.QEntry;
import com.wellerio.android.jukebox.screensaver.ScreenSaver;
import com.wellerio.android.jukebox.singles.SinglesFragment;
import com.wellerio.android.jukebox.spotify.SpotifyHandler;
import com.wellerio.android.jukebox.views.AlbumArtHolder;
import com.wellerio.android.jukebox.views.ButtonPanel;
import com.wellerio.android.jukebox.views.FilterView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getCredits;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getDataSource;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getScreenSaverTimeout;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getSinglesMode;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getSpotifyExpiration;
import static com.wellerio.android.jukebox.ContextExtensionsKt.getSpotifyToken;
import static com.wellerio.android.jukebox.ContextExtensionsKt.isAlphaKeyboardEnabled;
import static com.wellerio.android.jukebox.ContextExtensionsKt.isLandscape;
import static com.wellerio.android.jukebox.ContextExtensionsKt.isLoading;
import static com.wellerio.android.jukebox.ContextExtensionsKt.isNumbersEnabled;
import static com.wellerio.android.jukebox.ContextExtensionsKt.isRandomizeEnabled;
import static com.wellerio.android.jukebox.ContextExtensionsKt.launchUpgrade;
import static com.wellerio.android.jukebox.ContextExtensionsKt.setAlphaKeyboardEnabled;
import static com.wellerio.android.jukebox.ContextExtensionsKt.setCredits;
import static com.wellerio.android.jukebox.ContextExtensionsKt.setLoadPath;
import static com.wellerio.android.jukebox.ContextExtensionsKt.setNumbersEnabled;
import static com.wellerio.android.jukebox.ContextExtensionsKt.setSinglesMode;
import static com.google.common.base.Preconditions.checkState;

/**
 * The activity itself acts as the service connection, the YouTube state and playback listener, the
 * search query listener and the preference listener, so `this` is what gets passed to bindService,
 * the player setters, the search view and SharedPreferences registration.
 */
public class JukeboxActivity extends AppCompatActivity implements
        ServiceConnection,
        YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.PlaybackEventListener,
        SearchView.OnQueryTextListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    // region Members
    public static final String GOOGLE_CREDENTIALS = "YOUR_GOOGLE_CLIENT_ID";
    /**
     * Request codes that onActivityResult routes on. RC_SELECT_FOLDER goes to the file-picker
     * branch, the three Spotify login codes go to spotifyHandler, and any other code goes to the
     * fragment tagged "frag". RC_WRITE_PERMISSION goes with the storage check in onCreate.
     */
    public static final int RC_WRITE_PERMISSION = 1;
    public static final int RC_GET_ACCOUNTS = 2;
    public static final int RC_SPOTIFY_LOGIN_ALBUMS = 3;
    public static final int RC_SPOTIFY_LOGIN_RE_UP = 4;
    public static final int RC_SPOTIFY_LOGIN_PLAYLISTS = 5;
    public static final int RC_SELECT_FOLDER = 6;
    public static final int INITIAL_CREDITS = 2;
    public static final int VIEW_AD_CREDITS = 4;
    /**
     * Screen saver timeouts in milliseconds. For example, TIMEOUT_5 is 5 * 60 * 1000 = 300000 and
     * TIMEOUT_30 is 1800000, which fits in an int. resetScreenSaver treats any value above
     * TIMEOUT_OFF as active.
     */
    public static final int TIMEOUT_OFF = 0;
    public static final int TIMEOUT_5 = (int) TimeUnit.MINUTES.toMillis(5);
    public static final int TIMEOUT_15 = (int) TimeUnit.MINUTES.toMillis(15);
    public static final int TIMEOUT_30 = (int) TimeUnit.MINUTES.toMillis(30);
    /**
     * Current filter text shared by the menu's search view and both library fragments. It starts
     * empty, so an initial setSearchString("") changes nothing.
     */
    public String searchString = "";
    /**
     * Broadcast actions. The receiver registered in onCreate listens only for QUEUE_CHANGED,
     * PLAYBACK_STATE_CHANGED and PLAY_YOUTUBE_VIDEO.
     */
    public static final String ACTION_DATABASE_CLEARED = "com.wellerio.android.jukebox.action.DATABASE_CLEARED";
    public static final String ACTION_LOAD_PROGRESS = "com.wellerio.android.jukebox.action.LOAD_PROGRESS";
    public static final String ACTION_PLAY_YOUTUBE_VIDEO = "com.wellerio.android.jukebox.action.PLAY_YOUTUBE_VIDEO";
    public static final String ACTION_QUEUE_CHANGED = "com.wellerio.android.jukebox.action.QUEUE_CHANGED";
    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.wellerio.android.jukebox.action.PLAYBACK_STATE_CHANGED";
    /**
     * Now-playing info panel, shown by updateNowPlayingView and hidden by infoPanelHider.
     */
    private View infoPanel;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It stays null for good when
     * the storage permission check in onCreate fails, because the service is never bound then.
     */
    private PlaybackService mPlaybackService;
    /**
     * True only after onCreate binds, so onDestroy calls unbindService only when a binding exists.
     * Unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean didBindService = false;
    /**
     * Gets request-permission results forwarded from onRequestPermissionsResult.
     */
    public PermChecker permissionChecker = new PermChecker(this);
    /**
     * Starts Spotify logins, and its results come back through onActivityResult for the three
     * Spotify request codes.
     */
    public SpotifyHandler spotifyHandler = new SpotifyHandler(this);
    /**
     * updateCredits writes to this view only when it is non-null.
     */
    private TextView mCreditView;
    private AlbumArtHolder mNowPlayingArt;
    private ListView mQueueList;
    private PlaybackQueueAdapter mQueueListAdapter;
    /**
     * Created on the main thread during construction. The banner timers, the info panel hider and
     * the screen saver timer all share it, which is why removeCallbacks on this handler can cancel
     * those runnables.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned in onInitializationSuccess. removeYouTubeFragment releases it and sets it back to
     * null.
     */
    private YouTubePlayer mYouTubePlayer;
    /**
     * Reassigned each time onCreateOptionsMenu runs, so clearSearch depends on the menu having
     * been built.
     */
    private FilterView mSearchView;
    private ButtonPanel mButtonPanel;
    /**
     * Handed to AdFactory for teardown in onDestroy.
     */
    private View mAdView;
    // endregion

    // region Implement ServiceConnection - Playback Service Integration
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast works only because PlaybackService returns its own PlaybackServiceBinder, which
        // means the service runs in this process.
        mPlaybackService = ((PlaybackService.PlaybackServiceBinder) service).getService();
        // Brings the UI in line with whatever queue the service already holds. refresh also calls
        // invalidateOptionsMenu, and onCreateOptionsMenu builds no menu until this reference is
        // set.
        refresh(mPlaybackService);
        // Resumes the current YouTube entry after binding. The video id is the last path segment
        // of the redirect URI; a URI ending in "/abc123" yields "abc123".
        if (getDataSource(this) == TrackProvider.DATA_SOURCE_YOUTUBE) {
            QEntry entry = mPlaybackService.nowPlaying();
            if (entry != null) {
                playYouTubeVideo(Uri.parse(entry.getRedirectUri()).getLastPathSegment());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.d("Playback service disconnected");
        // Setting this to null makes every null-guarded caller skip its work until the service
        // reconnects.
        mPlaybackService = null;
    }
    // endregion

    // region Ads
    // TODO: DI
    private void showGoProBanner(boolean animate) {
        findViewById(R.id.goProBanner).setVisibility(View.VISIBLE);
        // TODO: Animation
    }

    private void hideGoProBanner(boolean animate) {
        findViewById(R.id.goProBanner).setVisibility(View.GONE);
        // TODO: Animation
    }

    /**
     * Posts two independent delayed tasks on mHandler, one to show the banner after 1 s and one to
     * hide it after 15 s, so the banner stays up about 14 s. The runnables are anonymous, so these
     * posts cannot be removed one by one.
     */
    public void showGoProBannerWithTimeout() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGoProBanner(true);
            }
        }, 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideGoProBanner(true);
            }
        }, 15000);
    }
    // endregion

    // region Debugging | Help | Error Handling
    private void debug(String fmt, Object... objects) {
        Timber.d(fmt, objects);
    }
    // endregion

    // region UI Helpers | Restart | Credits
    private void refresh(PlaybackService playbackService) {
        // Does nothing while the service is unbound. The art is rebound only when an entry is
        // playing, so with nothing playing the previous art stays. The adapter gets the albums
        // fragment, which is null in singles mode. invalidateOptionsMenu rebuilds the play/pause
        // and previous items from the new state.
        if (playbackService != null) {
            QEntry entry = playbackService.nowPlaying();
            if (entry != null) {
                mNowPlayingArt.bind(entry.getAlbumArtUri(), entry.getAlbum(), entry.getArtist(), true);
            }
            mQueueListAdapter.refresh(playbackService, getAlbumsFragment());
            updateNowPlayingView();
            invalidateOptionsMenu();
        }
    }

    /**
     * Reuses an initialized player if there is one. Otherwise it creates the player fragment,
     * which loads this id once initialization succeeds.
     */
    private void playYouTubeVideo(String videoId) {
        if (mYouTubePlayer != null) {
            mYouTubePlayer.loadVideo(videoId);
        } else {
            startYouTubeFragment(videoId);
        }
    }

    /**
     * Reads, adds, stores and displays the total, then returns it. For example, 2 stored credits
     * plus 4 gives 6, which is saved and shown as "Credits: 6". A negative argument lowers the
     * total, and nothing here clamps it.
     */
    public int addCredits(int additionalCredits) {
        int credits = getCredits(this) + additionalCredits;
        setCredits(this, credits);
        updateCredits(credits);
        return credits;
    }

    /**
     * Resolves album and track positions to a track id through the albums fragment. It returns
     * false and logs a warning when no albums fragment is present (for example in singles mode) or
     * when findTrack finds no track at those positions.
     */
    public boolean enqueueSong(int albumIndex, int trackIndex, boolean addFront) {
        boolean result = false;
        AlbumsFragment frag = getAlbumsFragment();
        if (frag != null) {
            TrackItem trackItem = frag.findTrack(albumIndex, trackIndex);
            if (trackItem != null) {
                enqueueSong(albumIndex, trackIndex, trackItem.getId(), addFront);
                result = true;
            }
        }
        if (!result) {
            Timber.w("enqueueSong failed! albumIndex: %s trackIndex: %s", albumIndex, trackIndex);
        }
        return result;
    }

    /**
     * Enqueues with null album and track indices, so the queue row gets no album index. Clicking
     * that row or the now-playing art then does not scroll anywhere.
     */
    public void enqueueSong(@NonNull Long songId, boolean addFront) {
        getPlaybackService().enqueueSong(null, null, songId, addFront);
    }

    public void enqueueSong(@Nullable Integer albumIndex, @Nullable Integer trackIndex, @NonNull Long songId, boolean addFront) {
        getPlaybackService().enqueueSong(albumIndex, trackIndex, songId, addFront);
    }

    /**
     * Appends every track to the back of the queue (addFront false) with positions counting from
     * 0. The final flag is computed from the iterator, so a three-track album sends false, false,
     * true. Nothing is enqueued while the service is unbound.
     */
    public void enqueueAlbum(int albumIndex, AlbumItem albumItem) {
        PlaybackService playbackService = getPlaybackService();
        if (playbackService != null) {
            int trackIndex = 0;
            Iterator<TrackItem> iterator = albumItem.getTrackList().iterator();
            while (iterator.hasNext()) {
                TrackItem trackItem = iterator.next();
                // The last track of the album gets the final flag
                playbackService.enqueueSong(albumIndex, trackIndex, trackItem.getId(), false, !iterator.hasNext());
                ++trackIndex;
            }
        }
    }

    /**
     * Always animates the scroll.
     */
    public void scrollToAlbum(int albumIndex) {
        showAlbum(albumIndex, true);
    }

    /**
     * Scrolling only applies while the albums fragment fills the container; otherwise these calls
     * do nothing.
     */
    public void scrollBack() {
        if (getAlbumsFragment() != null) {
            getAlbumsFragment().scrollBack();
        }
    }

    public void scrollForward() {
        if (getAlbumsFragment() != null) {
            getAlbumsFragment().scrollForward();
        }
    }
    // endregion

    // region UI Helpers | Dialogs
    private void hideDialogFragmentByTag(String tag) {
        // Only DialogFragments are dismissed. A non-dialog fragment under the same tag is left in
        // place.
        Fragment frag = getFragmentManager().findFragmentByTag(tag);
        if (frag != null && frag instanceof DialogFragment) {
            DialogFragment df = (DialogFragment) frag;
            df.dismiss();
        }
    }

    /**
     * The tag check keeps a second selector from stacking when both the menu item and the layout
     * button open it.
     */
    public void showMusicSelector() {
        if (getFragmentManager().findFragmentByTag("empty") == null) {
            new MusicSourceSelector().show(getFragmentManager(), "empty");
        }
    }

    public void hideMusicSelector() {
        hideDialogFragmentByTag("empty");
    }
    // endregion

    // region Accessors
    public AlbumsFragment getAlbumsFragment() {
        // Returns null when the container holds a SinglesFragment or nothing, which is why every
        // caller checks for null.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
        if (!(fragment instanceof AlbumsFragment)) {
            fragment = null;
        }
        return (AlbumsFragment) fragment;
    }

    /**
     * Without an albums fragment the defaults are 0 albums and 2 digits.
     */
    public int getAlbumCount() {
        return getAlbumsFragment() != null ? getAlbumsFragment().getAlbumCount() : 0;
    }

    public int getAlbumDigits() {
        return getAlbumsFragment() != null ? getAlbumsFragment().getAlbumDigits() : 2;
    }

    public PlaybackService getPlaybackService() {
        return mPlaybackService;
    }
    // endregion

    // region Playback Options
    public void onClickPrevious(MenuItem item) {
        // Like onClickNext, this does nothing while the service is unbound.
        if (getPlaybackService() != null) {
            getPlaybackService().skipBackward();
        }
    }

    public void onClickPlayPause(MenuItem item) {
        // In data source 4 playback is controlled through the YouTube player. Until it has been
        // initialised, or after onPause released it, there is nothing to play or pause.
        if (getDataSource(this) == TrackProvider.DATA_SOURCE_YOUTUBE) {
            if (mYouTubePlayer == null) {
                return;
            }
            if (mYouTubePlayer.isPlaying()) {
                mYouTubePlayer.pause();
            } else {
                mYouTubePlayer.play();
            }
            // Rebuilds the menu right away so the play and pause items swap. onPlaying and
            // onPaused invalidate it again when the player reports its state. The service path
            // below does not invalidate the menu here.
            invalidateOptionsMenu();
        } else if (getPlaybackService() != null) {
            getPlaybackService().playOrPause();
        }
    }

    public void onClickNext(MenuItem item) {
        if (getPlaybackService() != null) {
            getPlaybackService().skipForward();
        }
    }
    // endregion

    // region Screen Saver Actions
    public void onClickScreenSaverStart(MenuItem menu) {
        startScreenSaver();
    }

    /**
     * Saves the value, then reschedules with it, then refreshes the menu check marks. For example,
     * TIMEOUT_OFF removes any pending screen saver and posts nothing new.
     */
    public void setScreenSaverTimeout(int timeOutMilliseconds) {
        Timber.d("Setting Timeout: %d", timeOutMilliseconds);
        ContextExtensionsKt.setScreenSaverTimeout(this, timeOutMilliseconds);
        resetScreenSaver();
        invalidateOptionsMenu();
    }

    public void onClickScreenSaverOff(MenuItem menu) {
        setScreenSaverTimeout(TIMEOUT_OFF);
    }

    public void onClickScreenSaverFiveMinutes(MenuItem menu) {
        setScreenSaverTimeout(TIMEOUT_5);
    }

    public void onClickScreenSaverFifteenMinutes(MenuItem menu) {
        setScreenSaverTimeout(TIMEOUT_15);
    }

    public void onClickScreenSaverThirtyMinutes(MenuItem menu) {
        setScreenSaverTimeout(TIMEOUT_30);
    }
    // endregion

    // region Playback Actions
    public void onClickLoadMusic(MenuItem menu) {
        showMusicSelector();
    }

    public void onClickRandom(MenuItem item) {
        toggleRandom();
    }

    public void toggleRandom() {
        if (getPlaybackService() != null) {
            getPlaybackService().toggleRandom();
        }
    }
    // endregion

    // region UI Toggles - Numbers | Keyboard | AlbumList
    public void onClickToggleNumbers(MenuItem item) {
        // Flips the stored preference. updateButtonPanel and the rebuilt menu both read the
        // preference back, so the panel and the checkbox stay in step with storage.
        setNumbersEnabled(this, !isNumbersEnabled(this));
        updateButtonPanel();
        invalidateOptionsMenu();
    }

    public void onClickToggleKeyboard(MenuItem item) {
        setAlphaKeyboardEnabled(this, !isAlphaKeyboardEnabled(this));
        updateButtonPanel();
        invalidateOptionsMenu();
    }

    public void onClickClearQueue(MenuItem menu) {
        // This item sits in the menu that onCreateOptionsMenu inflates only while a service is
        // bound.
        getPlaybackService().clearPlaybackQueue();
    }

    public void onClickUpgrade(View v) {
        launchUpgrade(this);
    }
    // endregion

    public void onClickLoadMusic(View view) {
        // View overload for layout buttons; it opens the same selector as the menu item of the
        // same name.
        showMusicSelector();
    }

    // region Menu Selection Actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every matched id counts as handled and returns true. Unmatched ids fall through to the
        // superclass.
        boolean result = true;

        if (item.getItemId() == R.id.about) {
            new LibsBuilder()
                    .withLibraries("RxAndroid", "RxJava")
                    .withActivityTitle("About " + getString(R.string.app_name))
                    .withActivityTheme(R.style.AboutTheme)
                    .start(this);
        } else if (item.getItemId() == R.id.albums_mode) {
            // Writing this preference fires onSharedPreferenceChanged, which swaps the library
            // fragment and rebuilds the menu.
            setSinglesMode(this, false);
        } else if (item.getItemId() == R.id.singles_mode) {
            // The flag passed is true, so the runnable runs immediately and the preference change
            // then follows the same path as albums_mode.
            ifEnabled(true, new Runnable() {
                @Override
                public void run() {
                    setSinglesMode(JukeboxActivity.this, true);
                }
            });
        } else if (item.getItemId() == R.id.whatsNew) {
            new WhatsNew.WhatsNewDialogFragment().show(getFragmentManager(), null);
        } else if (item.getItemId() == R.id.filter) {
            // Expanding the item fires onMenuItemActionExpand, which puts the current searchString
            // back into the view.
            item.expandActionView();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onClickGoPro(View v) {
        launchUpgrade(this);
    }
    // endregion

    // region Filters
    private void restartLoader() {
        // Both fragments share one container, so at most one of these getters returns non-null and
        // only that fragment reloads.
        SinglesFragment singlesFragment = getSinglesFragment();
        if (singlesFragment != null) {
            singlesFragment.restartLoader();
        }
        AlbumsFragment albumsFragment = getAlbumsFragment();
        if (albumsFragment != null) {
            albumsFragment.restartLoader();
        }
    }

    public void setSearchString(String newText) {
        // TextUtils.equals handles nulls and skips refiltering when the text is unchanged, for
        // example when setQuery echoes the same string back through onQueryTextChange.
        if (!TextUtils.equals(newText, searchString)) {
            Timber.d("Search Change: '%s'", newText);
            searchString = newText;
            AlbumsFragment frag = getAlbumsFragment();
            if (frag != null) {
                frag.getFastAdapter().filter(searchString);
            }
            SinglesFragment singlesFragment = getSinglesFragment();
            if (singlesFragment != null) {
                singlesFragment.getFastAdapter().filter(searchString);
            }
        }
    }

    public void clearSearch() {
        // The stored string is cleared first, so the submit that setQuery("", true) fires reaches
        // setSearchString with an equal value and does nothing.
        setSearchString("");
        mSearchView.setQuery("", true);
    }
    // endregion

    // region Global Search
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting and typing both filter live, and returning true marks the event as handled.
        setSearchString(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        setSearchString(newText);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;


        // Until the service is bound, nothing is inflated and false is returned, so no menu shows.
        // The refresh in onServiceConnected invalidates the menu to build it.
        super.onCreateOptionsMenu(menu);
        if (getPlaybackService() != null) {
            getMenuInflater().inflate(R.menu.jukebox_activity, menu);
            int screenSaverTimeout = getScreenSaverTimeout(this);

            // Set Correct Queue Play / Pause Menu Item
            if (getPlaybackService().isPlaybackQueueEmpty()) {
                menu.setGroupVisible(R.id.groupPlayback, false);
            } else if (getDataSource(this) == TrackProvider.DATA_SOURCE_YOUTUBE) {
                if (mYouTubePlayer != null) {
                    if (mYouTubePlayer.isPlaying()) {
                        menu.removeItem(R.id.menu_play);
                    } else {
                        menu.removeItem(R.id.menu_pause);
                    }
                }
            } else {
                if (getPlaybackService().isPlaying()) {
                    menu.removeItem(R.id.menu_play);
                } else {
                    menu.removeItem(R.id.menu_pause);
                }
            }
            // Previous appears only when the service reports it can skip back.
            menu.findItem(R.id.menu_prev).setVisible(getPlaybackService().canSkipBackward());

            // Set Checkbox values
            // TODO: Put Screen Saver Timeout into Submenu, radio buttons
            menu.findItem(R.id.menu_ss_off).setChecked(screenSaverTimeout == TIMEOUT_OFF);
            menu.findItem(R.id.menu_ss_5).setChecked(screenSaverTimeout == TIMEOUT_5);
            menu.findItem(R.id.menu_ss_15).setChecked(screenSaverTimeout == TIMEOUT_15);
            menu.findItem(R.id.menu_ss_30).setChecked(screenSaverTimeout == TIMEOUT_30);
            // The screen saver items are removed while a YouTube video is playing, the same
            // condition under which startScreenSaver refuses to run.
            if (!isScreenSaverEnabled()) {
                menu.removeItem(R.id.screenSaverGroup);
            }
            menu.findItem(R.id.menu_toggle_numbers).setChecked(isNumbersEnabled(this));
            menu.findItem(R.id.menu_toggle_keyboard).setChecked(isAlphaKeyboardEnabled(this));
            menu.findItem(R.id.menu_random).setChecked(isRandomizeEnabled(this));

            // Toggle in Singles Mode
            if (getSinglesMode(this)) {
                menu.removeItem(R.id.singles_mode);
                menu.removeItem(R.id.menu_toggle_numbers);
                menu.removeItem(R.id.album_layout);
            } else {
                menu.removeItem(R.id.albums_mode);
            }
            if (getDataSource(this) == TrackProvider.DATA_SOURCE_YOUTUBE) {
                menu.removeItem(R.id.albums_mode);
                menu.removeItem(R.id.album_layout);
            }

            MenuItem searchMenuItem = menu.findItem(R.id.filter);
            // A fresh view comes with every menu rebuild, so the listener and the current query
            // are attached again each time.
            mSearchView = (FilterView) MenuItemCompat.getActionView(searchMenuItem);
            if (mSearchView != null) {
                mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                // Pairing the visible-password variation with no-suggestions keeps the keyboard
                // from offering suggestions for filter text.
                mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Restores the filter without submitting it, so no second filter pass runs.
                mSearchView.setQuery(searchString, false);
                mSearchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        mSearchView.setQuery(searchString, false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the view clears the filter, so both fragments go back to
                        // their unfiltered lists.
                        clearSearch();
                        return true;
                    }
                });
                // Re-expands the view when a filter is active, so a rebuild triggered by a
                // playback change does not hide the active search.
                if (!TextUtils.isEmpty(searchString)) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                }
            }
        } else {
            result = false;
        }
        return result;
    }


    // endregion

    // region Activity Lifecycle | Destroy
    @Override
    public void onDestroy() {
        // onCreate registers the receiver and the preference listener unconditionally, so both are
        // always removed here. The service is unbound only if onCreate bound it.
        unregisterReceiver(mBroadcastReceiver);
        getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        AdFactory.INSTANCE.destroyAdView(mAdView);
        if (didBindService) unbindService(this);
        super.onDestroy();
    }
    // endregion

    private void updateCredits(int credits) {
        if (mCreditView != null) {
            // Formats the count into the label; for example, 6 becomes "Credits: 6".
            mCreditView.setText(String.format("Credits: %d", credits));
        }
    }

    // region Activity Lifecycle | Create | Resume
    // TODO: Change icon behavior based on playback state?
    // TODO: Synchronize playback between device and laptop?
    // TODO: Chromecast
    // TODO: Separate plus icon from artist text item in album list

    // TODO: If it all depended on the all songs list, I could make all these Rx call queries and enforce ordering via System.currentTimeMillis()

    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            debug("onReceive: %s", intent.getAction());
            // Actions not handled here fall through, since the switch has no default branch.
            switch (intent.getAction()) {
                case ACTION_QUEUE_CHANGED:
                    // Throws IllegalStateException if a queue broadcast arrives before the service
                    // is bound.
                    checkState(getPlaybackService() != null);
                    // Once the YouTube queue empties, the player is released and its fragment
                    // removed.
                    if (getDataSource(JukeboxActivity.this) == TrackProvider.DATA_SOURCE_YOUTUBE && getPlaybackService().isPlaybackQueueEmpty()) {
                        removeYouTubeFragment();
                    }
                    // The queue view and now-playing art are refreshed first, the same way as for
                    // a playback state change, so that the scroll targets the last row of the new
                    // queue and a newly added entry is visible. With an empty adapter this asks
                    // for position -1.
                    refresh(getPlaybackService());
                    mQueueList.smoothScrollToPosition(mQueueListAdapter.getCount() - 1);
                    break;
                case ACTION_PLAYBACK_STATE_CHANGED:
                    // Like the queue case, this goes through refresh, which skips all work while
                    // the service is unbound.
                    refresh(getPlaybackService());
                    break;
                case ACTION_PLAY_YOUTUBE_VIDEO:
                    checkState(getPlaybackService() != null);
                    // Plays the service's current entry, reading the video id from the last path
                    // segment of its redirect URI.
                    QEntry entry = getPlaybackService().nowPlaying();
                    if (entry != null) {
                        debug("Loading Video: %s", entry.getRedirectUri());
                        playYouTubeVideo(Uri.parse(entry.getRedirectUri()).getLastPathSegment());
                    }
                    break;
            }
        }
    };

    /**
     * Kept in a field so updateNowPlayingView can cancel a pending hide with removeCallbacks.
     */
    private final Runnable infoPanelHider = new Runnable() {
        @Override
        public void run() {
            infoPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape, the fullscreen flag is set before the content view is inflated.
        if (isLandscape(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.main);
        infoPanel = findViewById(R.id.info_panel_ref);
        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        // The banner starts hidden; showGoProBannerWithTimeout is the only code here that shows
        // it.
        hideGoProBanner(false);
        mNowPlayingArt = new AlbumArtHolder(findViewById(R.id.now_playing_album_art));

        mQueueList = (ListView) findViewById(R.id.queueList);
        mButtonPanel = new ButtonPanel(this, findViewById(R.id.buttonLayout));

        // Animates visibility changes of the root's direct children, such as the banner and info
        // panel appearing or going away.
        root.setLayoutTransition(new LayoutTransition());

        mQueueList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is never removed from here. Returning true consumes the long press so the
                // item click does not also fire.
                if (position != 0) {
                    getPlaybackService().removeQueueItem(position);
                }
                return true;
            }
        });

        mQueueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only entries that carry an album index scroll the album list. Entries queued by
                // song id alone carry none.
                QEntry queueEntry = mQueueListAdapter.getItem(position);
                if (queueEntry != null) {
                    Integer albumIndex = queueEntry.getAlbumIndex();
                    if (albumIndex != null) {
                        scrollToAlbum(albumIndex);
                    }
                }
            }
        });

        mNowPlayingArt.getAlbumArt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the art jumps to the playing album, and a long press toggles the action
                // bar and status bar.
                showNowPlayingAlbum();
            }
        });

        mNowPlayingArt.getAlbumArt().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // TODO: Animate the height of main layout (bottom toolbar), hide action bar, go fullscreen
                toggleWindowChrome();
                return true;
            }
        });

        // The receiver and preference listener are registered whether or not the permission check
        // below passes, which matches the unconditional unregister in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_QUEUE_CHANGED);
        filter.addAction(ACTION_PLAYBACK_STATE_CHANGED);
        filter.addAction(ACTION_PLAY_YOUTUBE_VIDEO);
        registerReceiver(mBroadcastReceiver, filter);
        getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // If the check returns false, the service is neither started nor bound, and no queue
        // adapter or library fragment is created in this call.
        if (permissionChecker.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RC_WRITE_PERMISSION)) {
            WhatsNew.INSTANCE.check(this);
            Intent playbackServiceIntent = new Intent(this, PlaybackService.class);
            // Starting the service as well as binding it keeps it alive after onDestroy unbinds.
            startService(playbackServiceIntent);
            bindService(playbackServiceIntent, this, Context.BIND_AUTO_CREATE);
            didBindService = true;
            mQueueListAdapter = new PlaybackQueueAdapter(this);
            mQueueList.setAdapter(mQueueListAdapter);
            startLibraryFragment();

            // If there is no Spotify token or it expired, login again.
            if (getDataSource(this) == TrackProvider.DATA_SOURCE_SPOTIFY) {
                // The expiration is compared against wall-clock milliseconds, so a missing token
                // or a reached expiry triggers a new login. Its result comes back in
                // onActivityResult with RC_SPOTIFY_LOGIN_RE_UP.
                if (getSpotifyToken(this) == null || System.currentTimeMillis() >= getSpotifyExpiration(this)) {
                    spotifyHandler.login(RC_SPOTIFY_LOGIN_RE_UP);
                }
            }
        }
    }

    // TODO: Normalize
    @Override
    public void onResume() {
        super.onResume();
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Only one of the art frame and the video frame is shown, depending on the data source.
        if (getDataSource(this) == TrackProvider.DATA_SOURCE_YOUTUBE) {
            findViewById(R.id.artFrame).setVisibility(View.GONE);
            findViewById(R.id.youtubeFrame).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.artFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.youtubeFrame).setVisibility(View.GONE);
        }

        // The loading state is read from preferences on every resume, because preference callbacks
        // delivered while the activity was away may have missed the UI.
        if (isLoading(this)) {
            showLoading();
        } else {
            hideLoading();
        }

        updateButtonPanel();
    }
    // endregion

    // region Activity Lifecycle | Start | Stop
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending screen saver so it cannot launch while the activity is stopped.
        // onStart schedules it again.
        mHandler.removeCallbacks(mScreenSaverRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        resetScreenSaver();
    }
    // endregion

    // region Feature Flags
    public static class Features {
        public static final boolean ENABLE_SEARCH = true;
    }
    // endregion

    // region Screen Saver Timeout
    public boolean isScreenSaverEnabled() {
        // Enabled unless the data source is YouTube and its player is currently playing. A paused
        // or uninitialized player leaves it enabled.
        return getDataSource(this) != TrackProvider.DATA_SOURCE_YOUTUBE || mYouTubePlayer == null || !mYouTubePlayer.isPlaying();
    }

    public void startScreenSaver() {
        if (isScreenSaverEnabled()) {
            Timber.d("Starting Screen Saver");
            startActivity(new Intent(this, ScreenSaver.class));
            // A fade replaces the default activity transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            Timber.d("Ignoring Screen Saver");
        }
    }

    private Runnable mScreenSaverRunnable = new Runnable() {
        @Override
        public void run() {
            startScreenSaver();
        }
    };
    // endregion

    // region Screen Saver Reset
    public void resetScreenSaver() {
        // Removing the old callback first keeps at most one timer pending. A timeout of 0 or less
        // schedules nothing.
        mHandler.removeCallbacks(mScreenSaverRunnable);
        if (getScreenSaverTimeout(this) > TIMEOUT_OFF) {
            mHandler.postDelayed(mScreenSaverRunnable, getScreenSaverTimeout(this));
        }
    }
    // endregion

    @Override
    public void onUserInteraction() {
        // Every touch or key event restarts the countdown from the full timeout.
        super.onUserInteraction();
        resetScreenSaver();
    }

    public void updateButtonPanel() {
        // The number buttons stay off in singles mode whatever the numbers preference says.
        mButtonPanel.setNumbersEnabled(!getSinglesMode(this) && isNumbersEnabled(this));
        mButtonPanel.setAlphaEnabled(isAlphaKeyboardEnabled(this));
    }

    public SinglesFragment getSinglesFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
        if (!(fragment instanceof SinglesFragment)) {
            fragment = null;
        }
        return (SinglesFragment) fragment;
    }

    @Override
    public void onBackPressed() {
        // Let the albums fragment handle back first
        AlbumsFragment albumsFragment = getAlbumsFragment();
        // The albums fragment gets the first chance at back. If it returns true, the activity does
        // not finish.
        if (albumsFragment == null || !albumsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void updateNowPlayingView() {
        if (infoPanel != null) {
            // With nothing playing, the panel hides after 2 * 1000 = 2000 ms. When something
            // plays, any pending hide is cancelled and the panel shows at once.
            if (getPlaybackService() == null || getPlaybackService().nowPlaying() == null) {
                mHandler.postDelayed(infoPanelHider, 2 * 1000);
            } else {
                mHandler.removeCallbacks(infoPanelHider);
                infoPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showNowPlayingAlbum() {
        PlaybackService playbackService = getPlaybackService();
        if (playbackService != null) {
            QEntry nowPlaying = playbackService.nowPlaying();
            if (nowPlaying != null) {
                Integer albumIndex = nowPlaying.getAlbumIndex();
                // Entries without an album index, such as those queued by song id, leave the list
                // where it is.
                if (albumIndex != null) {
                    showAlbum(albumIndex, true);
                }
            }
        }
    }

    // TODO: Center in list. Calculate from where to start looking for album index
    public void showAlbum(int albumIndex, boolean animate) {
        if (getAlbumsFragment() != null) {
            getAlbumsFragment().showAlbum(albumIndex, animate);
        }
    }
    // endregion

    // region SharedPreferences
    private void startLibraryFragment() {
        // The fragment is replaced only when its type differs from the mode, so repeated calls
        // keep an existing fragment and its state. The button panel is updated afterwards because
        // the numbers depend on singles mode.
        Fragment oldFragment = getFragmentManager().findFragmentById(R.id.fragment);
        if (getSinglesMode(this)) {
            if (!(oldFragment instanceof SinglesFragment)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment, new SinglesFragment())
                        .commit();
            }
        } else {
            if (!(oldFragment instanceof AlbumsFragment)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment, new AlbumsFragment())
                        .commit();
            }
        }
        updateButtonPanel();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Timber.d("Preference Changed: %s", key);
        // Keys are matched by substring and tested in this order, so the first branch whose text
        // appears in the key wins.
        if (key.contains("singlesMode")) {
            startLibraryFragment();
            invalidateOptionsMenu();
        } else if (key.contains("isLoading")) {
            // A loading change swaps the progress fragment and reloads the library list, so newly
            // loaded tracks appear.
            if (isLoading(this)) {
                showLoading();
            } else {
                hideLoading();
            }
            restartLoader();
            invalidateOptionsMenu();
        } else if (key.contains("dataSource")) {
            // Local sources drop the YouTube player and show the art frame. YouTube only hides the
            // art, because the video frame becomes visible when startYouTubeFragment or onResume
            // runs. Other sources leave both frames as they are.
            switch (getDataSource(this)) {
                case TrackProvider.DATA_SOURCE_EXTERNAL:
                case TrackProvider.DATA_SOURCE_INTERNAL:
                    removeYouTubeFragment();
                    findViewById(R.id.artFrame).setVisibility(View.VISIBLE);
                    findViewById(R.id.youtubeFrame).setVisibility(View.GONE);
                    break;
                case TrackProvider.DATA_SOURCE_YOUTUBE:
                    findViewById(R.id.artFrame).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            restartLoader();
            invalidateOptionsMenu();
        }
    }
    // endregion

    // region Loading Progress
    private void showLoading() {
        // Replace keeps a single progress fragment no matter how often this is called.
        // commitAllowingStateLoss lets the preference callback commit even after state has been
        // saved.
        getFragmentManager().beginTransaction()
                .replace(R.id.loadProgress, new LoadProgressFragment())
                .commitAllowingStateLoss();
    }

    private void hideLoading() {
        // Nothing happens when no progress fragment is present.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.loadProgress);
        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }
    // endregion

    // region Activity Result Callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult: %d %d %s", requestCode, resultCode, data);
        // Each selected folder is saved as the load path and sent to TrackProvider as a
        // load-folder call. With several selections, the stored path ends up as the last one. A
        // cancelled pick does nothing.
        if (requestCode == RC_SELECT_FOLDER) {
            if (resultCode == Activity.RESULT_OK) {
                List<Uri> files = Utils.getSelectedFilesFromResult(data);
                for (Uri uri : files) {
                    Timber.d("File picker result: %s", uri);
                    File file = Utils.getFileForUri(uri);
                    setLoadPath(this, file.getPath());
                    getContentResolver().call(TrackProvider.CONTENT_URI,
                            TrackProviderCallProcessor.Companion.getCALL_LOAD_FOLDER(), file.getPath(), null);
                }
            }
        } else if ((requestCode == RC_SPOTIFY_LOGIN_ALBUMS) || (requestCode == RC_SPOTIFY_LOGIN_RE_UP) || (requestCode == RC_SPOTIFY_LOGIN_PLAYLISTS)) {
            spotifyHandler.onActivityResult(requestCode, resultCode, data);
        } else {
            // Any other request code goes to the fragment tagged "frag". If no such fragment
            // exists, the result is dropped.
            Fragment frag = getFragmentManager().findFragmentByTag("frag");
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    // endregion

    // region YouTube
    // region YouTubePlayer.PlayerStateChangeListener
    private boolean removeYouTubeFragment() {
        // The player is released before its fragment is removed. The method returns true only when
        // a fragment was actually removed. commitAllowingStateLoss allows the call from onPause.
        debug("removeYouTubeFragment");
        boolean result = false;
        if (mYouTubePlayer != null) {
            debug("releasing player");
            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }
        Fragment fragment = getFragmentManager().findFragmentById(R.id.youtubeFrame);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            result = true;
        }
        return result;
    }

    @Override
    public void onLoading() {
        debug("YouTube Loading");
    }

    @Override
    public void onLoaded(String s) {
        debug("YouTube Loaded: %s", s);
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
        debug("YouTube Video Started");
    }

    @Override
    public void onVideoEnded() {
        debug("YouTube Ended");
        // When a video ends, the service skips forward to the next queue entry.
        getPlaybackService().skipForward();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        debug("YouTube Error: %s", errorReason);
        // An error is handled like an ended video, so a failing video does not stall the queue.
        getPlaybackService().skipForward();
    }
    // endregion

    // region YouTubePlayer.PlaybackEventListener
    @Override
    public void onPlaying() {
        debug("YouTube Playing");
        // The play, pause and stop callbacks each rebuild the menu so the play/pause item follows
        // the player state.
        invalidateOptionsMenu();
    }

    @Override
    public void onPaused() {
        debug("YouTube Paused");
        invalidateOptionsMenu();
    }

    @Override
    public void onStopped() {
        invalidateOptionsMenu();
        debug("YouTube Stopped");
    }

    @Override
    public void onBuffering(boolean b) {
        debug("onBuffering: %s", Boolean.toString(b));
    }

    @Override
    public void onSeekTo(int i) {
        debug("onSeekTo: %d", i);
    }
    // endregion

    @Override
    public void onPause() {
        // The player is released on every pause, and onClickPlayPause returns early until
        // playYouTubeVideo creates a new player fragment.
        removeYouTubeFragment();
        super.onPause();
    }


    public void startYouTubeFragment(final String videoId) {
        debug("startYouTubeFragment");
        // Initialization is asynchronous, so the video id is held by the listener and loaded only
        // on success.
        YouTubePlayerFragment youtubeFrag = YouTubePlayerFragment.newInstance();
        youtubeFrag.initialize(GOOGLE_CREDENTIALS, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                mYouTubePlayer = player;
                // TODO: Handle 'already loaded' case
                debug("Initialization Success: wasRestored: %s !", Boolean.toString(wasRestored));
                Timber.e("Initialization Succeeded!");
                // The activity receives both kinds of player events, the chromeless style hides
                // the player's own controls, and the fullscreen button is turned off.
                player.setPlaybackEventListener(JukeboxActivity.this);
                player.setPlayerStateChangeListener(JukeboxActivity.this);
                player.setShowFullscreenButton(false);
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.loadVideo(videoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                debug("Initialization Failed!");
                // Errors the user can recover from show the library's error dialog; all others are
                // shown as a long toast.
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(JukeboxActivity.this, 1).show();
                } else {
                    String errorMessage = String.format("YouTubePlayer." +
                            "onInitializationFailure(): %s", errorReason.toString());
                    Toast.makeText(JukeboxActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The frame is made visible before the commit. Replace keeps only one player fragment in
        // the frame.
        findViewById(R.id.youtubeFrame).setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().replace(R.id.youtubeFrame, youtubeFrag).commit();
    }
    // endregion

    // region Window Chrome | Hide ActionBar | Hide StatusBar
    public void toggleWindowChrome() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar and the system UI flags toggle together. LOW_PROFILE dims the
            // navigation controls and FULLSCREEN hides the status bar, while showing the action
            // bar resets the flags to visible. Without an action bar, nothing changes.
            if (actionBar.isShowing()) {
                actionBar.hide();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    // endregion

    // region Album List Order
    public void onClickAlbumLayout(MenuItem menuItem) {
        new AlbumLayoutPicker().show(getFragmentManager(), null);
    }
    // endregion

    // region Permissions Callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to PermChecker.
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // endregion

    // region Feature Availability
    public void ifEnabled(boolean feature, Runnable runnable) {
        // When the flag is true, the runnable runs immediately. Otherwise a not-available dialog
        // is shown and the runnable never runs.
        if (feature) {
            runnable.run();
        } else {
            new FeatureNotAvailableDialogFragment().show(getFragmentManager(), null);
        }
    }
    // endregion

}
