/*
 * Answers app queries under the "media" authority from albums, media, playlists and members tables
 * held in an in-memory SQLite database. A test calls install, then chains album, media and
 * playlist to seed rows. An album must be seeded before any media row that names its id. query
 * maps the URI's path segments to a table and an id filter, and openFile reuses query to find and
 * open the _data file. A set gate holds member queries back until the latch opens.
 */
package com.wellerio.android.jukebox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The device's media store for the tests ("media" authority): audio albums, media rows with
 * is_music, playlists and their members, held in an in-memory database.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * In memory, so the rows exist only for this provider instance.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    /** When set, a playlist's members are read only once it opens, as a slow device would. */
    public volatile CountDownLatch gate;

    /**
     * Robolectric builds the provider, runs onCreate and registers it for the authority; returning
     * it lets the seeding calls chain.
     */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, minyear INTEGER, maxyear INTEGER)");
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, is_music INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER)");
        return true;
    }

    public MediaStoreStandIn album(long id, String album, String artist, int year) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("album", album);
        v.put("artist", artist);
        v.put("minyear", year);
        v.put("maxyear", year);
        db.insert("albums", null, v);
        return this;
    }

    /**
     * The album name is copied from the albums row for albumId. With no such row,
     * simpleQueryForString throws and nothing is inserted.
     */
    public MediaStoreStandIn media(long id, String title, String artist, long albumId, boolean music, String data) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", db.compileStatement("SELECT album FROM albums WHERE _id=" + albumId).simpleQueryForString());
        v.put("album_id", albumId);
        v.put("is_music", music ? 1 : 0);
        v.put("_data", data);
        db.insert("media", null, v);
        return this;
    }

    /**
     * Adds one members row per audio id, in argument order; a repeated id repeats its row.
     */
    public MediaStoreStandIn playlist(long id, String name, long... audioIds) {
        db.execSQL("INSERT INTO playlists VALUES (?, ?)", new Object[]{id, name});
        for (long audioId : audioIds) db.execSQL("INSERT INTO members VALUES (?, ?)", new Object[]{id, audioId});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments(); // external, audio, table[, id[, members]]
        if (path.size() == 5 && gate != null) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Five segments, as in external/audio/playlists/3/members, join members to media, so
        // member queries return media columns. Every other path uses its third segment as the
        // table name.
        String table = path.get(2).equals("playlists") && path.size() == 5
                ? "members JOIN media ON media._id = members.audio_id" : path.get(2);
        if (path.size() > 3) {
            // An id segment adds a filter on playlist_id for members and on _id otherwise, ANDed
            // after the caller's selection: is_music != 0 on .../media/10 becomes (is_music != 0)
            // AND _id=10.
            String where = (path.size() == 5 ? "playlist_id=" : "_id=") + Long.parseLong(path.get(3));
            selection = selection == null ? where : "(" + selection + ") AND " + where;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is not checked; a URI matching no row gives FileNotFoundException.
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the resolver store nothing; rows come only from the seeding methods.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
