package com.wellerio.android.jukebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ListView;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;

import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.playback.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the launcher: Robolectric does not run a bound service by
 * itself, so PlaybackService is created and its binder handed to bindService; the activity is
 * launched and the storage permission prompt answered as a user would.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per Host, created before any launch, so every bindService in the test gets this
     * same instance.
     */
    public final ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
    public ActivityController<JukeboxActivity> controller;

    public Host() {
        // Tracks last long enough that none ends by itself during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000000, 0));
        // The binder is registered in the constructor, so it is in place before launch binds the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(null));
    }

    /** Launches the jukebox and answers the storage permission prompt. */
    public JukeboxActivity launch(boolean allow) {
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(JukeboxActivity.class).setup();
        // Robolectric shows no prompt. The grant is set first, and the result is then delivered
        // directly as the system would deliver it.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.get().onRequestPermissionsResult(JukeboxActivity.RC_WRITE_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return controller.get();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the background loaders run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall time. Sleeping 20 ms between checks lets loader threads
        // progress, and a condition already true returns after one idle.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Picks a music source from the menu's "load music" chooser. */
    public static void chooseSource(Activity activity, int which) {
        clickMenu(activity, R.id.load_music);
        // The chooser is the dialog fragment tagged "empty".
        clickDialogItem((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("empty"), which);
    }

    /** The tags the media framework reads from the data source with this key. */
    public static void tag(String source, String artist, String album, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    /** The shown view whose text is the given one, or null. */
    public static View findText(View view, String text) {
        // Hidden views and everything under them are skipped, so only text a user could see is
        // matched.
        if (!view.isShown()) return null;
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown keys with these labels, one after another. */
    public static void press(Activity activity, String... labels) {
        for (String label : labels) {
            // The click goes to the label's parent, which is the key itself.
            View key = findText(activity.getWindow().getDecorView(), label);
            ((View) key.getParent()).performClick();
            idle();
        }
    }

    /** The fragment of this type that the activity holds. */
    public static <T> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of the type, or null when there is none.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The options menu as the activity and its fragments build it. */
    public static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // Both create and prepare run, so visibility and enabled state set while preparing are
        // reflected.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks an item of the options menu as a user would; false when it is not offered. */
    public static boolean clickMenu(Activity activity, int id) {
        MenuItemImpl item = (MenuItemImpl) menu(activity).findItem(id);
        if (item == null || !item.isVisible() || !item.isEnabled()) return false;
        // invoke runs the item's own listener or intent. Only when that does not handle the item
        // does the activity's handler run, as with a real tap.
        if (!item.invoke()) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return true;
    }

    /** Taps a row of the list that the dialog fragment shows. */
    public static void clickDialogItem(android.app.DialogFragment fragment, int position) {
        // Idling first runs a pending fragment commit, so getDialog returns the shown dialog.
        idle();
        ListView list = ((AlertDialog) fragment.getDialog()).getListView();
        // A fresh row view is built for the click, and the listener gets the position and id a tap
        // would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }
}
