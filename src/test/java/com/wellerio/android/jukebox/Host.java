package com.wellerio.android.jukebox;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.playback.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the launcher: Robolectric does not run a bound service by
 * itself, so PlaybackService is created and its binder handed to bindService; the activity is
 * launched and the storage permission prompt answered as a user would.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
    public ActivityController<JukeboxActivity> controller;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(null));
    }

    /** Launches the jukebox and answers the storage permission prompt. */
    public JukeboxActivity launch(boolean allow) {
        controller = Robolectric.buildActivity(JukeboxActivity.class).setup();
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
}
