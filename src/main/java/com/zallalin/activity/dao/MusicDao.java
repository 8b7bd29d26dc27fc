/*
 * Looks up one audio item through the ContentResolver and turns the first row of the result into a
 * Music, using the TITLE column as its name and the DATA column as its path.
 */
package com.zallalin.activity.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zallalin.activity.data.Music;

public class MusicDao {

    /**
     * 根据Uri查询Music
     * @param context
     * @param uri
     * @return music
     */
    public Music queryMusic(Context context,Uri uri){
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String projection[] = new String[] {MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA};

            // No selection is passed, so the Uri alone picks the rows, and only the first row is
            // read.
            cursor = resolver.query(uri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()){
                String title = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String source =  cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                Music music = new Music();
                music.setName(title);
                music.setPath(source);
                return music;
            }
        } catch (Exception e){
            // Any exception while querying or reading gives null, the same result as a null or
            // empty cursor, and the finally block still closes the cursor.
            return null;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }
}
