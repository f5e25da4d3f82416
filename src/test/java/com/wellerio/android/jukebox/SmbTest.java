/*
 * Runs a Samba server on the loopback interface through src/test/smb/smbd.sh, serving a temporary
 * directory seeded once for the whole class. One test fills in the SMB options dialog as a user
 * would and waits for the albums to load. The other fetches a file through StreamOverHttp, both
 * whole and by byte range. HttpRetriever makes metadata lookup read each file over http, so the
 * tags registered for that file's text come back.
 */
package com.wellerio.android.jukebox;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellerio.android.jukebox.activity.JukeboxActivity;
import com.wellerio.android.jukebox.albums.AlbumItem;
import com.wellerio.android.jukebox.albums.AlbumsFragment;
import com.wellerio.android.jukebox.dialog.SmbOptionsDialog;
import com.wellerio.android.jukebox.http.StreamOverHttp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5 against a real Samba server on the loopback address (src/test/smb/smbd.sh), reached
 * through the options dialog as a user fills it in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmbTest.HttpRetriever.class)
public class SmbTest {
    /**
     * Shared by the class: created before all tests, handed to the script on start and stop, and
     * holding the shared files under share/.
     */
    private static File server;
    private final Host host = new Host();
    private JukeboxActivity activity;

    /** Reads the file over http as the device's retriever does; its tags are keyed by its content. */
    @Implements(MediaMetadataRetriever.class)
    public static class HttpRetriever extends ShadowMediaMetadataRetriever {
        /**
         * The \\A delimiter makes Scanner return the whole body as one token, and that text
         * becomes the shadow's data source. An empty body or a failed read surfaces as
         * IllegalArgumentException.
         */
        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            try (InputStream in = new URL(uri).openStream()) {
                super.setDataSource(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Passes the command and the server directory to the script with its output shown; a non-zero
     * exit fails the test.
     */
    private static void smbd(String command) throws Exception {
        Process p = new ProcessBuilder("bash", "src/test/smb/smbd.sh", command, server.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private static void put(String path, String content) throws Exception {
        File file = new File(server, "share/" + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // The directory is made searchable and the file readable for every user, so a server
        // process running under another user can reach it.
        file.getParentFile().setExecutable(true, false);
        file.setReadable(true, false);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = Files.createTempDirectory("smb").toFile();
        smbd("start");
        // Folder One gets two audio files and cover.jpg, and folder Two gets one audio file. The
        // tests reach share/ through the path music.
        put("One/a.mp3", "audio one");
        put("One/b.mp3", "audio two");
        put("One/cover.jpg", "cover art");
        put("Two/c.mp3", "audio three");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        smbd("stop");
    }

    /**
     * Choosing data source 3 opens the SMB options dialog. Credentials are typed in even when
     * anonymous is checked.
     */
    private void connect(String path, boolean anonymous) {
        Host.chooseSource(activity, 3);
        AlertDialog dialog = (AlertDialog) Host.fragment(activity, SmbOptionsDialog.class).getDialog();
        ((EditText) dialog.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.path)).setText(path);
        ((CheckBox) dialog.findViewById(R.id.checkAnonymous)).setChecked(anonymous);
        ((EditText) dialog.findViewById(R.id.user)).setText("jukebox");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void networkFolderLoadsOverSmbWithFolderArtCached() throws Exception {
        // Tags are keyed by file text: the two files in One share album First, and the file in Two
        // has its own album.
        Host.tag("audio one", "Ann", "First", "Song A");
        Host.tag("audio two", "Ann", "First", "Song B");
        Host.tag("audio three", "Bob", "Second", "Song C");
        activity = host.launch(true);
        // A path that does not exist must end in the Failed to connect dialog with loading
        // switched off.
        connect("nothere", false);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Failed to connect".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(ContextExtensionsKt.isLoading(activity));
        // The music root gives two albums. First has two tracks and its cover.jpg copied into the
        // app's art directory.
        connect("music", false);
        AlbumsFragment albums = activity.getAlbumsFragment();
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 2 && !ContextExtensionsKt.isLoading(activity));
        for (AlbumItem album : albums.getFastAdapter().getAdapterItems()) {
            boolean first = album.getAlbumName().equals("First");
            assertEquals(first ? 2 : 1, album.getTrackList().size());
            if (first) {
                File art = new File(album.getAlbumArt());
                assertEquals(activity.getDir("art", 0), art.getParentFile());
                assertEquals("cover art", new String(Files.readAllBytes(art.toPath()), "UTF-8"));
            }
        }
        // Connecting anonymously to One replaces the list with First alone and saves the anonymous
        // choice.
        connect("music/One", true);
        Host.waitFor(() -> albums.getFastAdapter().getAdapterItemCount() == 1 && !ContextExtensionsKt.isLoading(activity));
        assertEquals("First", albums.getFastAdapter().getAdapterItem(0).getAlbumName());
        assertTrue(ContextExtensionsKt.getSmbIsAnonymous(activity));
    }

    @Test
    public void streamOverHttpServesTheSmbFileAndRanges() throws Exception {
        activity = host.launch(true);
        StreamOverHttp stream = new StreamOverHttp(activity);
        URL url = new URL(stream.getUri("smb://127.0.0.1/music/Two/c.mp3").toString());
        try (InputStream in = url.openStream()) {
            assertEquals("audio three", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        HttpURLConnection range = (HttpURLConnection) url.openConnection();
        // The body is the 11-byte text audio three. Asking for bytes 2 to 4 inclusive returns 206
        // with Content-Range bytes 2-4/11 and the three characters dio.
        range.setRequestProperty("Range", "bytes=2-4");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-4/11", range.getHeaderField("Content-Range"));
        try (InputStream in = range.getInputStream()) {
            assertEquals("dio", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        stream.close();
    }
}
