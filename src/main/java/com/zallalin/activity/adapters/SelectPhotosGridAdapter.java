/*
 * Fills a GridView with one ImageView per photo of the list passed to setPhotoList. Each cell is
 * as tall as CommonUtils.getGridItemHeight gives and is center-cropped. Images are loaded
 * asynchronously by the shared ImageLoader from GlobalConstants.FILE plus the photo path, cached
 * in memory and on disk, turned by their EXIF data, with a placeholder shown while loading.
 */
package com.zallalin.activity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zallalin.activity.R;
import com.zallalin.activity.data.Photo;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;

/**
 * The photos of one album, each in a square cell.
 */
public class SelectPhotosGridAdapter extends BaseAdapter {

    private Context mContext;
    private List<Photo> mPhotoList;
    private int mGridItemHeight;
    private DisplayImageOptions mPhotoOptions;

    public SelectPhotosGridAdapter(Context context) {
        mContext = context;
        mGridItemHeight = CommonUtils.getGridItemHeight(context);
        // RGB_565 stores two bytes per pixel instead of four, and EXACTLY decodes the image scaled
        // down to the target size, which keeps many thumbnails within memory.
        mPhotoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.select_photos_placeholder).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
    }

    public void setPhotoList(List<Photo> list) {
        mPhotoList = list;
    }

    @Override
    public int getCount() {
        return mPhotoList == null ? 0 : mPhotoList.size();
    }

    @Override
    public Photo getItem(int position) {
        return mPhotoList != null ? mPhotoList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cell view is the ImageView itself, so a recycled convertView is reused as is and
        // only its image is replaced.
        ImageView photoView = (ImageView) convertView;
        if (photoView == null) {
            photoView = new ImageView(mContext);
            photoView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mGridItemHeight));
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        ImageLoader.getInstance().displayImage(GlobalConstants.FILE + mPhotoList.get(position).getPath(), photoView, mPhotoOptions);
        return photoView;
    }
}
