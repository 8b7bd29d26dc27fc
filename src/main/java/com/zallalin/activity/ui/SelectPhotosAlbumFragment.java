/*
 * Shows the device albums in a ListView. Tapping one swaps this fragment, in the activity's
 * fragment_layout container, for a SelectPhotosFragment of that album's bucket. The adapter is
 * built once in onCreate and outlives view recreation. The album list is loaded again through
 * PhotoManager on every onResume. The tap path also changes the host's action bar, so the host
 * must be an AppCompatActivity with a support action bar.
 */
package com.zallalin.activity.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallalin.activity.R;
import com.zallalin.activity.adapters.SelectPhotosAlbumListAdapter;
import com.zallalin.activity.data.Album;
import com.zallalin.activity.logic.PhotoManager;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;

/**
 * 相册列表: tapping an album shows its photos in a SelectPhotosFragment.
 */
public class SelectPhotosAlbumFragment extends Fragment
{
    private ListView mListView;
    private SelectPhotosAlbumListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListAdapter = new SelectPhotosAlbumListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.select_photos_album_fragment,container,false);
        mListView = (ListView)view.findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showAlbum(mListAdapter.getItem(position));
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        new PhotoManager().getAlbumList(getActivity().getApplicationContext(), new PhotoManager.GetAlbumListCallback() {
            @Override
            public void onFinish(final List<Album> albumList) {
                final Activity activity = getActivity();
                // The callback may run after the fragment was removed or its activity finished, so
                // both are checked before touching the adapter. The update is posted with
                // runOnUiThread because adapter changes must happen on the main thread.
                if (!isRemoving() && !isDetached() && activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListAdapter.setAlbumList(albumList);
                            mListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * SelectPhotosActivity.onBackPressed undoes the title and the up arrow set here.
     */
    private void showAlbum(Album album)
    {
        SelectPhotosFragment selectPhotosFragment = new SelectPhotosFragment();
        selectPhotosFragment.setAlbumId(album.getBucketId());

        // The cast throws if the host is not an AppCompatActivity, and a missing support action
        // bar gives a NullPointerException on the next line.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(album.getBucketName());

        // replace without addToBackStack removes this fragment outright, so back navigation from
        // the photo grid is left to the activity.
        getFragmentManager().beginTransaction().replace(R.id.fragment_layout,selectPhotosFragment,
                GlobalConstants.SELECT_PHOTOS_FRAGMENT_TAG).commit();
    }
}
