/*
 * Serves album and track cursors from a backend chosen on each query by the app's data source
 * setting: the app's own SQLite database, the device MediaStore, or empty cursors shaped like the
 * local schema. query dispatches to queryInternal, queryExternal or queryNone, which all resolve
 * the URI through the shared URI_MATCHER and register the caller's URI for change notification.
 * openFile turns a track ID URI into a readable file descriptor, and call hands named operations
 * to TrackProviderCallProcessor. onCreate must run before any query, because it creates the
 * database helper those queries read.
 */
package com.wellerio.android.jukebox.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;
import android.support.annotation.NonNull;

import com.wellerio.android.jukebox.BuildConfig;
import com.wellerio.android.jukebox.ContextExtensionsKt;
import com.wellerio.android.jukebox.content.database.AlbumTable;
import com.wellerio.android.jukebox.content.database.SharedColumns;
import com.wellerio.android.jukebox.content.database.TrackDatabaseHelper;
import com.wellerio.android.jukebox.content.database.TrackTable;

import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

public class TrackProvider extends ContentProvider {

    public static final String AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY;

    public static final String TRACKS_PATH = "tracks";

    public static final String ALBUMS_PATH = "albums";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    public static final Uri ALBUMS_URI = Uri.parse("content://" + AUTHORITY + "/" + ALBUMS_PATH);

    public static final Uri TRACKS_URI = Uri.parse("content://" + AUTHORITY + "/" + TRACKS_PATH);

    /**
     * Match codes produced by URI_MATCHER. An unmatched URI yields UriMatcher.NO_MATCH (-1), which
     * reaches the default branches that throw IllegalArgumentException.
     */
    public static final int CODE_ALBUMS = 2;
    public static final int CODE_TRACKS = 3;
    public static final int CODE_ALBUM_ID = 4;
    public static final int CODE_TRACK_ID = 5;

    /**
     * Values returned by ContextExtensionsKt.getDataSource. query serves YOUTUBE and SPOTIFY from
     * the local database, like INTERNAL, and treats any unknown value like NONE.
     */
    public static final int DATA_SOURCE_NONE = 0;
    public static final int DATA_SOURCE_EXTERNAL = 2;
    public static final int DATA_SOURCE_INTERNAL = 3;
    public static final int DATA_SOURCE_YOUTUBE = 4;
    public static final int DATA_SOURCE_SPOTIFY = 5;

    /**
     * The "#" pattern matches only a numeric segment, so "tracks/12" gives CODE_TRACK_ID while
     * "tracks/abc" gives no match.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH) {{
        addURI(AUTHORITY, ALBUMS_PATH, CODE_ALBUMS);
        addURI(AUTHORITY, ALBUMS_PATH + "/#", CODE_ALBUM_ID);
        addURI(AUTHORITY, TRACKS_PATH, CODE_TRACKS);
        addURI(AUTHORITY, TRACKS_PATH + "/#", CODE_TRACK_ID);
    }};

    /**
     * Maps a display label to an ORDER BY clause. LinkedHashMap keeps the labels in the order
     * listed, and "Default" maps to null, so no sort order is passed.
     */
    public static final Map<String, String> ALBUM_SORT_MAP = new LinkedHashMap<String, String>() {{
        put("Default", null);
        put("Album", "album ASC");
        put("Artist, Album", "artist ASC, album ASC");
        put("Artist, Year", "artist ASC, maxyear ASC");
    }};

    /**
     * Stays null until onCreate assigns it.
     */
    private TrackDatabaseHelper mDatabase;

    /**
     * Built during field initialization, before onCreate, so mDatabase is still null when the
     * processor's constructor runs.
     */
    public TrackProviderCallProcessor callProcessor = new TrackProviderCallProcessor(this);

    public TrackDatabaseHelper getDatabaseHelper() {
        return mDatabase;
    }

    @Override public boolean onCreate() {
        mDatabase = new TrackDatabaseHelper(getContext(), "tracks.db");
        return true;
    }

    /**
     * The cursor watches the given URI, so a notifyChange on that URI or a descendant marks it for
     * requery. The same cursor is returned to allow inline wrapping.
     */
    public Cursor withNotificationUri(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * For ID URIs, concatenateWhere ANDs the id onto the caller's selection. For example,
     * "artist=?" on tracks/12 becomes "(artist=?) AND (_id=12)", and a null selection becomes just
     * "_id=12". No GROUP BY or HAVING is applied.
     */
    public Cursor queryInternal(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case CODE_ALBUMS:
                return withNotificationUri(mDatabase.getReadableDatabase().query(AlbumTable.INSTANCE.getNAME(),
                        projection, selection, selectionArgs, null, null, sortOrder), uri);
            case CODE_ALBUM_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=" +
                        ContentUris.parseId(uri));
                return withNotificationUri(mDatabase.getReadableDatabase().query(AlbumTable.INSTANCE.getNAME(),
                        projection, selection, selectionArgs, null, null, sortOrder), uri);
            case CODE_TRACKS:
                return withNotificationUri(mDatabase.getReadableDatabase().query(TrackTable.INSTANCE.getNAME(),
                    projection, selection, selectionArgs, null, null, sortOrder), uri);
            case CODE_TRACK_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=" +
                        ContentUris.parseId(uri));
                return withNotificationUri(mDatabase.getReadableDatabase().query(TrackTable.INSTANCE.getNAME(),
                        projection, selection, selectionArgs, null, null, sortOrder), uri);
            default: throw new IllegalArgumentException("Invalid Uri!");
        }
    }

    /**
     * Each URI is translated to its MediaStore audio equivalent. ID URIs therefore carry
     * MediaStore row ids, appended to the MediaStore URI. The cursor is registered under this
     * provider's URI rather than the MediaStore one.
     */
    public Cursor queryExternal(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = getContext().getContentResolver();

        switch (URI_MATCHER.match(uri)) {
            case CODE_ALBUMS:
                return withNotificationUri(resolver.query(Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, sortOrder), uri);
            case CODE_ALBUM_ID:
                return withNotificationUri(resolver.query(ContentUris.withAppendedId(Audio
                        .Albums.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)), projection,
                        selection, selectionArgs, sortOrder), uri);
            case CODE_TRACKS:
                // Excludes audio rows that MediaStore does not flag as music, while keeping any
                // caller filter through the AND.
                selection = DatabaseUtils.concatenateWhere(selection, Audio.Media.IS_MUSIC + " != 0");
                return withNotificationUri(resolver.query(Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, sortOrder), uri);
            case CODE_TRACK_ID:
                return withNotificationUri(resolver.query(ContentUris.withAppendedId(Audio.Media
                        .EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)), projection,
                        selection, selectionArgs, sortOrder), uri);
            default: throw new IllegalArgumentException("Invalid query uri: " + uri);
        }
    }

    /**
     * Projection, selection, arguments and sort order are ignored, and the ID in an ID URI has no
     * effect. The result always has zero rows.
     */
    public Cursor queryNone(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case CODE_ALBUMS:
            // Returns an empty cursor whose columns are the schema's keys in map order. Callers
            // get the expected column names with no rows, not a null cursor.
            case CODE_ALBUM_ID
                    : return withNotificationUri(new MatrixCursor(AlbumTable.INSTANCE.getSCHEMA().keySet()
                        .toArray(new String[AlbumTable.INSTANCE.getSCHEMA().size()])), uri);
            // Same empty-cursor handling as for albums, using the track schema's column names
            // instead.
            case CODE_TRACKS:
            case CODE_TRACK_ID:
                return withNotificationUri(new MatrixCursor(TrackTable.INSTANCE.getSCHEMA().keySet()
                        .toArray(new String[TrackTable.INSTANCE.getSCHEMA().size()])), uri);
            default: throw new IllegalArgumentException("Invalid query uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // The setting is read on every call, so a change of data source applies from the next
        // query. Placing default beside DATA_SOURCE_NONE routes unrecognised values to queryNone.
        switch (ContextExtensionsKt.getDataSource(getContext())) {
            case DATA_SOURCE_EXTERNAL:
                cursor = queryExternal(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case DATA_SOURCE_INTERNAL:
            case DATA_SOURCE_YOUTUBE:
            case DATA_SOURCE_SPOTIFY:
                cursor = queryInternal(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
            case DATA_SOURCE_NONE:
                cursor = queryNone(uri, projection, selection, selectionArgs, sortOrder);
                break;
        }

        return cursor;

    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Writes through the provider interface are ignored: insert returns null, delete and update
     * report zero rows, and no notification is sent.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * The method name, argument and extras pass through unchanged, and the processor's Bundle is
     * returned as is.
     */
    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        return callProcessor.processCall(method, arg, extras);
    }

    /**
     * Only track ID URIs are accepted, and only under the INTERNAL or EXTERNAL source. Other URIs
     * and sources reach the final throw.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        switch (URI_MATCHER.match(uri)) {
            case CODE_TRACK_ID
                    : if (ContextExtensionsKt.getDataSource(getContext()) == DATA_SOURCE_INTERNAL) {
                        // This query goes back through the resolver into this provider. Because
                        // the source is INTERNAL, it reaches queryInternal and reads the stored
                        // uri column of that track row. For example, tracks/7 opens whatever URI
                        // row 7 holds.
                        Cursor c = getContext().getContentResolver().query(uri,
                                new String[]{SharedColumns.Companion.getURI()}, null, null, null);
                        // A null cursor, or a cursor with no row, falls through to return null
                        // instead of throwing.
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    return getContext().getContentResolver().openFileDescriptor(Uri
                                                    .parse(c.getString(0)), mode);
                                }
                            } catch (FileNotFoundException
                                    ignored) {
                                Timber.e("FileNotFound opening: %s", uri);
                            } finally {
                                // The cursor is closed even on the successful return, since the
                                // file descriptor does not depend on it.
                                c.close();
                            }
                        }

                    } else if (ContextExtensionsKt.getDataSource(getContext())
                            == DATA_SOURCE_EXTERNAL) {
                        try {
                            // The id from this provider's URI is used directly as the MediaStore
                            // audio id, matching how queryExternal builds its ID URIs. A missing
                            // file yields null.
                            return getContext().getContentResolver().openFileDescriptor(ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI,
                                    ContentUris.parseId(uri)), mode);
                        } catch (FileNotFoundException ignored) {
                        }
                    } else {
                        // Leaving the switch here makes YOUTUBE, SPOTIFY and NONE sources end at
                        // the IllegalArgumentException below.
                        break;
                    }
                return null;
            default:
                break;
        }
        throw new IllegalArgumentException("!");
    }
}
