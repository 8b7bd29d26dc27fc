/*
 * Reads image rows from the external MediaStore images table into model objects. One query builds
 * the album list, where each Album holds a path, a bucket id, a bucket name and a photo count. The
 * other query lists the photos of one bucket, each with its path and DATE_TAKEN. Both methods open
 * their own cursor, copy every row into a new list and close the cursor in finally, so callers get
 * plain lists rather than a live cursor. A non-null cursor gives a list, which may be empty, while
 * a null cursor or any exception gives null.
 */
package com.zallalin.activity.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zallalin.activity.data.Album;
import com.zallalin.activity.data.Photo;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.ArrayList;
import java.util.List;

public class PhotoDao {

    /**
     * 查询相册列表
     * @param context
     * @return
     */
    public List<Album> queryAlbumList(Context context){
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();

        try{
            String[] projection = new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    GlobalConstants.PHOTO_COUNT_PROJECTION
            };

            // The selection is ALBUM_SELECTION with the BUCKET_ID column name appended, and it
            // takes no arguments. Rows are sorted on DATE_TAKEN with the DESC suffix.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    GlobalConstants.ALBUM_SELECTION + MediaStore.Images.Media.BUCKET_ID,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + GlobalConstants.DESC);
            if (cursor != null){
                List<Album> albumList = new ArrayList<Album>();
                while (cursor.moveToNext()){
                    Album album = new Album();

                    int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int idColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    // The count is read back under the name COUNT, so the PHOTO_COUNT_PROJECTION
                    // entry has to expose its value under that name, or else getColumnIndex gives
                    // -1.
                    int countColumn = cursor.getColumnIndex(GlobalConstants.COUNT);

                    String path = cursor.getString(pathColumn);
                    album.setPath(path);
                    int bucketId = cursor.getInt(idColumn);
                    album.setBucketId(bucketId);
                    String bucketName = cursor.getString(nameColumn);
                    album.setBucketName(bucketName);
                    int count = cursor.getInt(countColumn);
                    album.setCount(count);

                    albumList.add(album);
                }
                return albumList;
            }
        } catch (Exception e){
            return null;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据相册bucketId查询照片
     * @param context
     * @param bucketId
     * @return
     */
    public List<Photo> queryPhotoListByAlbumId(Context context,int bucketId){
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();

        try {
            String[] projection = new String[] {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN
            };

            // The bucket id is joined directly into the selection, and as an int it holds only
            // digits and an optional minus sign, so no selection arguments are used. The condition
            // on DATE_TAKEN is added with PHOTO_SELECTION_AND.
            String selection = MediaStore.Images.Media.BUCKET_ID + GlobalConstants.PHOTO_SELECTION_EQUAL + bucketId + GlobalConstants.PHOTO_SELECTION_AND
                    + MediaStore.Images.Media.DATE_TAKEN + GlobalConstants.PHOTO_SELECTION_GE_ZERO;

            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + GlobalConstants.DESC);
            if (cursor != null){
                List<Photo> photoList = new ArrayList<Photo>();
                // Each row becomes one Photo in cursor order, and DATE_TAKEN is read as a long.
                while (cursor.moveToNext()){
                    Photo photo = new Photo();

                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    photo.setPath(path);

                    long takenDate = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    photo.setTakenDate(takenDate);
                    photoList.add(photo);
                }

                return photoList;
            }

        } catch (Exception e){
            return null;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return null;
    }

}
