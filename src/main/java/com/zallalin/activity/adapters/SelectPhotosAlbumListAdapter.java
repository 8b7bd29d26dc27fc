/*
 * Fills the album list of the photo selector: each row shows an album's cover image and its bucket
 * name with its photo count. Covers load asynchronously through Universal Image Loader's shared
 * ImageLoader, using options built once in the constructor. Rows are recycled through a holder
 * kept in the view's tag.
 */
package com.zallalin.activity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zallalin.activity.R;
import com.zallalin.activity.data.Album;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;

public class SelectPhotosAlbumListAdapter extends BaseAdapter {

    private List<Album>        mAlbumList;
    private LayoutInflater     mLayoutInflater;
    private DisplayImageOptions mPhotoOptions;

    public SelectPhotosAlbumListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Shows the placeholder while loading, caches in memory and on disk, and applies EXIF
        // orientation. Images decode as RGB_565 at two bytes per pixel and are scaled down to the
        // target view size.
        mPhotoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.select_photos_placeholder).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
    }

    public void setAlbumList(List<Album> list) {
        mAlbumList = list;
    }

    @Override
    public int getCount() {
        return mAlbumList == null ? 0 : mAlbumList.size();
    }

    @Override
    public Album getItem(int position) {
        return mAlbumList != null ? mAlbumList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.select_photos_album_list_item, null);

            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
            TextView nameView = (TextView) convertView.findViewById(R.id.name_view);

            viewHolder = new ViewHolder();
            viewHolder.mIconView = iconView;
            viewHolder.mNameView = nameView;
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Album album = mAlbumList.get(position);
        if (!TextUtils.isEmpty(album.getPath())) {
            // The loader takes a URI, so the album path is prefixed with the FILE constant before
            // display.
            String uri = GlobalConstants.FILE + album.getPath();
            ImageLoader.getInstance().displayImage(uri, viewHolder.mIconView, mPhotoOptions);
        }
        else {
            // Rows without a path show the placeholder resource directly, without going through
            // the loader.
            viewHolder.mIconView.setImageResource(R.mipmap.select_photos_placeholder);
        }

        // For a bucket named Camera with 12 photos, this joins Camera, the left bracket constant,
        // 12 and the right bracket constant, with no spaces.
        String name = album.getBucketName() + GlobalConstants.LEFT_BRACKETS + album.getCount() + GlobalConstants.RIGHT_BRACKETS;
        viewHolder.mNameView.setText(name);

        return convertView;
    }

    private class ViewHolder {

        ImageView mIconView;
        TextView  mNameView;
    }
}
