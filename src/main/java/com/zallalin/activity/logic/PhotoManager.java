/*
 * Runs photo work off the calling thread. Album and album-photo queries go through PhotoDao, and
 * source bitmaps for the shared PhotoCache entries are decoded through PhotoLoader. Each method
 * starts a new thread and reports through its own callback on that thread, so receivers must
 * switch to the main thread before touching views.
 */
package com.zallalin.activity.logic;

import android.content.Context;
import android.graphics.Bitmap;

import com.zallalin.activity.dao.PhotoDao;
import com.zallalin.activity.data.Album;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.data.Photo;

import java.util.List;

public class PhotoManager {

    /**
     * 获取相册列表
     * @param context
     * @param callback
     */
    public void getAlbumList(final Context context, final GetAlbumListCallback callback){
        if (context == null || callback == null){
            return;
        }

        new Thread(){
            public void run(){
                PhotoDao photoDao = new PhotoDao();
                List<Album> albumList = photoDao.queryAlbumList(context);
                // albumList is null when the query failed and may be empty otherwise, and the
                // callback receives it as it is.
                callback.onFinish(albumList);
            }
        }.start();
    }

    /**
     * 获取相册指定的直接文件列表
     * @param context
     * @param bucketId
     * @param callback
     */
    public void getAlbumPhotoList(final Context context,final int bucketId,final GetAlbumPhotoListCallback callback) {
        if (context == null || callback == null) {
            return;
        }

        new Thread(){
            public void run(){
                PhotoDao photoDao = new PhotoDao();
                List<Photo> photoList = photoDao.queryPhotoListByAlbumId(context,bucketId);
                callback.onFinish(photoList);
            }
        }.start();
    }

    /**
     * 为缓存中尚未加载的图片从文件生成缩放后的bitmap
     */
    public void generateBitmapForCachedPhoto(final GenerateBitmapForCachedPhotoCallback callback){
        // With an empty cache no thread starts and the callback is never called.
        if (PhotoCache.getInstance().getCachedPhotoList().size() > 0){
            new Thread(){
                public void run(){
                    PhotoLoader photoLoader = new PhotoLoader();
                    List<CachedPhoto> cachedPhotoList = PhotoCache.getInstance().getCachedPhotoList();
                    // The loop reads the live shared list by index and checks its size again on
                    // each pass. It decodes only entries that have no origin bitmap, and a failed
                    // decode leaves null, so that entry is tried again on the next call.
                    for (int i = 0; i < cachedPhotoList.size(); i++){
                        CachedPhoto cachedPhoto = cachedPhotoList.get(i);
                        if (cachedPhoto.getOriginBitmap() == null){
                            Bitmap bitmap = photoLoader.getScalePhotoFromFile(cachedPhoto.getPath());
                            // setOriginBitmap also clears the cached filtered bitmap.
                            cachedPhoto.setOriginBitmap(bitmap);
                        }
                    }
                    callback.onFinish();
                }
            }.start();
        }
    }

    /**
     * 获取相册回调接口
     */
    public interface GetAlbumListCallback {
        void onFinish(List<Album> albumList);
    }

    public interface GetAlbumPhotoListCallback {
        void onFinish(List<Photo> photoList);
    }

    public interface GenerateBitmapForCachedPhotoCallback {
        void onFinish();
    }
}
