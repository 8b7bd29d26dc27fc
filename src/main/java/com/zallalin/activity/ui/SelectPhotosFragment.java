/*
 * Shows the photos of one album in a grid and forwards each tapped photo to the host
 * SelectPhotosActivity. The album id must be set through setAlbumId before the fragment resumes.
 * Each onResume asks PhotoManager for that album's photos; through a callback, the list is then
 * pushed into the adapter on the UI thread, but only if the fragment and its activity are still
 * alive.
 */
package com.zallalin.activity.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zallalin.activity.R;
import com.zallalin.activity.adapters.SelectPhotosGridAdapter;
import com.zallalin.activity.data.Photo;
import com.zallalin.activity.logic.PhotoManager;

import java.util.List;

/**
 * 照片选择
 */
public class SelectPhotosFragment extends Fragment
{
    private GridView mGridView;
    private SelectPhotosGridAdapter mGridAdapter;
    /**
     * Stays 0 unless setAlbumId is called; it is read on every resume.
     */
    private int mAlbumId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, so recreated views reuse it along with
        // its last loaded list.
        mGridAdapter = new SelectPhotosGridAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.select_photos_fragment,container,false);
        mGridView = (GridView)view.findViewById(R.id.grid_view);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The grid position maps directly to the adapter's photo list.
                Photo photo = mGridAdapter.getItem(position);
                // The fragment must be hosted by SelectPhotosActivity, as this cast requires.
                SelectPhotosActivity activity = (SelectPhotosActivity)getActivity();
                activity.onPhotoSelected(photo);
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is reloaded on every resume so it reflects the album's current photos.
        PhotoManager photoManager = new PhotoManager();

        photoManager.getAlbumPhotoList(getActivity().getApplicationContext(), mAlbumId, new PhotoManager.GetAlbumPhotoListCallback() {
            @Override
            public void onFinish(final List<Photo> photoList) {
                Activity activity = getActivity();
                // The callback may arrive after the fragment was removed or the activity started
                // finishing; in that case the result is dropped instead of touching a UI that is
                // going away.
                if (!SelectPhotosFragment.this.isRemoving()
                        && !SelectPhotosFragment.this.isDetached()
                        && activity != null
                        && !activity.isFinishing()) {

                    // runOnUiThread makes the adapter update happen on the UI thread, whichever
                    // thread delivered the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // update UI
                            mGridAdapter.setPhotoList(photoList);
                            mGridAdapter.notifyDataSetChanged();

                        }
                    });

                }
            }
        });
    }

    public void setAlbumId(int albumId)
    {
        this.mAlbumId = albumId;
    }
}
