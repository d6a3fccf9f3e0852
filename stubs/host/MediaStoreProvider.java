// Stand-in for the phone's media library (the host's MediaStore provider, authority "media"),
// which the app reads but does not own. The start and the tests register it; it keeps audio rows
// in an in-memory SQLite database and answers the queries the loaders make: audio media (all rows
// or one by id), and albums and artists computed from those rows. Inserts, updates and deletes
// notify observers of the changed Uri, as the real provider does.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    public static final int MEDIA = 1;
    public static final int MEDIA_ID = 2;
    public static final int ALBUMS = 3;
    public static final int ARTISTS = 4;
    public static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
    }

    public SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " artist TEXT, album TEXT, artist_id INTEGER, album_id INTEGER, duration INTEGER,"
                        + " _size INTEGER, _data TEXT, relative_path TEXT, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist,"
                        + " COUNT(*) AS numsongs FROM audio WHERE is_music = 1 GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                        + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music = 1 GROUP BY artist_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
                return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
            case MEDIA_ID:
                return db.query("audio", projection, "_id = ?", new String[]{uri.getLastPathSegment()},
                        null, null, null);
            case ALBUMS:
                return db.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
            case ARTISTS:
                return db.query("artists", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    /**
     * Adds a song. Rows sharing an album or artist name share its id, as the media scanner
     * gives them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Audio.Media.ALBUM_ID, idOf(MediaStore.Audio.Media.ALBUM, values.getAsString(MediaStore.Audio.Media.ALBUM)));
        row.put(MediaStore.Audio.Media.ARTIST_ID, idOf(MediaStore.Audio.Media.ARTIST, values.getAsString(MediaStore.Audio.Media.ARTIST)));
        Uri inserted = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                db.insert("audio", null, row));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    /**
     * The id that rows with this album or artist name have, or the next free one.
     */
    public long idOf(String column, String name) {
        try (Cursor cursor = db.query("audio", new String[]{column + "_id"}, column + " = ?",
                new String[]{name}, null, null, null)) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = MATCHER.match(uri) == MEDIA_ID
                ? db.update("audio", values, "_id = ?", new String[]{uri.getLastPathSegment()})
                : db.update("audio", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = MATCHER.match(uri) == MEDIA_ID
                ? db.delete("audio", "_id = ?", new String[]{uri.getLastPathSegment()})
                : db.delete("audio", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == MEDIA_ID ? "audio/mpeg" : null;
    }
}
