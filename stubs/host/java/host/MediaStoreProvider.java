/*
 * Host stand-in for Android's media provider (authority "media"), which Robolectric lacks. It keeps
 * images and audio in SQLite, filled from a folder of real files: each subfolder holding images is
 * an album (bucket). Queries run through SQLiteQueryBuilder, which wraps the selection in
 * parentheses as the real provider does.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int AUDIO = 2;
    private static final int AUDIO_ID = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // The store is an in-memory database holding only the columns created here, far fewer than
        // the real media provider keeps for each row.
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER)");
        mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT)");
        return true;
    }

    /**
     * Scans folder: images in its subfolders become rows of their album, audio files anywhere below
     * it rows of the audio table. The taken date is EXIF's DateTimeOriginal (else DateTime), or
     * null when the photo has neither.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            if (file.isDirectory()) {
                scan(file);
            } else if (lower.matches(".*\\.(jpe?g|png|webp|gif|bmp)")) {
                values.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                values.put("bucket_display_name", folder.getName());
                values.put("datetaken", takenDate(file));
                mDatabase.insert("images", null, values);
            } else if (lower.matches(".*\\.(ogg|mp3|wav|m4a|aac|flac)")) {
                values.put("title", name.substring(0, name.lastIndexOf('.')));
                mDatabase.insert("audio", null, values);
            }
        }
    }

    private static Long takenDate(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            return date == null ? null : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(date).getTime();
        } catch (java.io.IOException | ParseException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = selectionArgs;
        switch (MATCHER.match(uri)) {
            case IMAGES:
                builder.setTables("images");
                break;
            case AUDIO_ID:
                builder.appendWhere("_id = ?");
                args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
                args[0] = uri.getLastPathSegment();
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                // falls through
            case AUDIO:
                builder.setTables("audio");
                break;
            default:
                return null;
        }
        return builder.query(mDatabase, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == IMAGES ? "image/*" : "audio/*";
    }

    /**
     * Writes are refused here, unlike the real media provider, which accepts inserts, updates and
     * deletes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
