/*
 * Feeds a ListView of music tracks from a list handed in by setMusicList, each row showing a track
 * name, a play button and a progress bar. Rows are recycled through a ViewHolder kept as the row's
 * tag. Every play button forwards clicks to the one PlayClickCallback, which learns the row from
 * the button's Integer tag set on each bind. The adapter keeps the caller's list rather than a
 * copy, so changes to it show only when rows are bound again.
 */
package com.zallalin.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalin.activity.R;
import com.zallalin.activity.data.Music;

import java.util.List;

/**
 * Lists music, each row with its name, a play button tagged with the row position and the
 * track's preview progress.
 */
public class SelectMusicListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private List<Music> mMusicList;
    private PlayClickCallback mPlayClickCallback;

    public SelectMusicListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMusicList(List<Music> list) {
        mMusicList = list;
    }

    public void setPlayClickCallback(PlayClickCallback callback) {
        mPlayClickCallback = callback;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows before setMusicList is
        // called.
        return mMusicList == null ? 0 : mMusicList.size();
    }

    @Override
    public Music getItem(int position) {
        return mMusicList != null ? mMusicList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.select_music_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.name_view);
            viewHolder.mPlayView = (ImageView) convertView.findViewById(R.id.play_view);
            viewHolder.mProgressView = (ProgressBar) convertView.findViewById(R.id.progress_view);
            // The listener is attached once per inflated row, not per bind, and reads
            // mPlayClickCallback at click time, so a callback set after rows exist still receives
            // clicks.
            viewHolder.mPlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayClickCallback != null) {
                        mPlayClickCallback.onPlayClick(v);
                    }
                }
            });
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Music music = mMusicList.get(position);
        viewHolder.mNameView.setText(music.getName());
        // A recycled row keeps the same button, so its tag is reset on every bind; a view reused
        // from row 0 for row 7 then reports 7 to the callback.
        viewHolder.mPlayView.setTag(position);
        viewHolder.mProgressView.setProgress(music.getProgress());

        return convertView;
    }

    public interface PlayClickCallback {
        void onPlayClick(View v);
    }

    private class ViewHolder {

        TextView mNameView;
        ImageView mPlayView;
        ProgressBar mProgressView;
    }
}
