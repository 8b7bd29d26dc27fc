/*
 * Holds one process-wide list of CachedPhoto objects for the current editing round, reached
 * through a singleton that is created on first use. getCachedPhotoList returns the live list, so
 * callers such as PhotoManager read and change the same entries.
 */
package com.zallalin.activity.logic;

import com.zallalin.activity.data.CachedPhoto;

import java.util.ArrayList;
import java.util.List;

public class PhotoCache {

    private static PhotoCache mInstance;

    private PhotoCache(){

    }

    public static PhotoCache getInstance(){
        // The lock is taken only while no instance exists, and the second check keeps two threads
        // from both creating one.
        if (mInstance == null){
            synchronized (PhotoCache.class){
                if (mInstance == null){
                    mInstance = new PhotoCache();
                }
            }
        }
        return mInstance;
    }

    // 保存本轮编辑的图片信息
    private List<CachedPhoto> mCachedPhotoList = new ArrayList<CachedPhoto>();

    public void addCachedPhoto(CachedPhoto photo){
        mCachedPhotoList.add(photo);
    }

    public void addCachedPhotoByPosition(int position,CachedPhoto photo){
        mCachedPhotoList.add(position,photo);
    }

    public List<CachedPhoto> getCachedPhotoList(){
        return mCachedPhotoList;
    }

    public CachedPhoto getCachedPhotoByPosition(int position){
        return mCachedPhotoList.get(position);
    }

    public void removeCachedPhotoByPosition(int position){
        mCachedPhotoList.remove(position);
    }

    /**
     * Removes the first element equal to object. Unlike removeCachedPhotoByPosition, it never
     * treats its argument as an index, even when an Integer is passed.
     */
    public void removeCachedPhoto(Object object){
        mCachedPhotoList.remove(object);
    }

    public void removeAllCachedPhoto(){
        mCachedPhotoList.clear();
    }
}
