/*
 * Edits the shared PhotoCache list shown in a grid. After bitmaps are generated in the background,
 * the grid is filled. Bottom-bar panels sort the cache or set the global fit mode, and grid
 * callbacks remove photos, open the photo editor or start a drag. While a drag runs the cache
 * itself is left untouched. Instead mPositionList holds a permutation that gives, for each grid
 * slot, the cache index to show there, and resetPosition recomputes it from identity each time a
 * cell is entered. When the drag ends, refreshPosition writes the cache in that order and restores
 * the identity mapping.
 */
package com.zallalin.activity.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.adapters.EditMomentsGridAdapter;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.logic.PhotoManager;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditMomentsActivity extends BaseAppCompatActivity implements
        EditMomentsGridAdapter.EditMomentsClickCallback,
        View.OnClickListener {

    private EditMomentsGridAdapter mGridAdapter;
    private GridView mGridView;

    private LinearLayout mSortButtonLayout;
    private LinearLayout mFitButtonLayout;
    private LinearLayout mSortLayout;
    private LinearLayout mFitLayout;
    private LinearLayout mSortOldToNewLayout;
    private LinearLayout mSortNewToOldLayout;
    private LinearLayout mSortSelectionOrderLayout;
    private LinearLayout mSortShuffleLayout;
    private LinearLayout mFitOriginalLayout;
    private LinearLayout mFitSquareLayout;

    /**
     * Set when a drag starts and cleared on the first ACTION_DRAG_ENDED. That event reaches every
     * cell that listens, and the flag makes the reorder run only once.
     */
    public boolean mIsDrag = false;
    /**
     * Last slot a drag entered; starts at -1 and is not cleared here.
     */
    public int mDestPosition = -1;
    /**
     * Slot-to-cache-index mapping, always rebuilt to the current cache size by resetPosition or
     * refreshPosition.
     */
    public ArrayList<Integer> mPositionList = new ArrayList<Integer>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_moments_title);

        setContentView(R.layout.edit_moments);

        mGridAdapter = new EditMomentsGridAdapter(this);
        mGridAdapter.setEditMomentsClickCallback(this);

        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setAdapter(mGridAdapter);

        mSortButtonLayout = (LinearLayout) findViewById(R.id.sort_button_layout);
        mFitButtonLayout = (LinearLayout) findViewById(R.id.fit_button_layout);

        mSortLayout = (LinearLayout) findViewById(R.id.sort_layout);
        mFitLayout = (LinearLayout) findViewById(R.id.fit_layout);

        mSortOldToNewLayout = (LinearLayout) findViewById(R.id.sort_old_to_new_layout);
        mSortOldToNewLayout.setOnClickListener(this);

        mSortNewToOldLayout = (LinearLayout) findViewById(R.id.sort_new_to_old_layout);
        mSortNewToOldLayout.setOnClickListener(this);

        mSortSelectionOrderLayout = (LinearLayout) findViewById(R.id.sort_selection_order_layout);
        mSortSelectionOrderLayout.setOnClickListener(this);

        mSortShuffleLayout = (LinearLayout) findViewById(R.id.sort_shuffle_layout);
        mSortShuffleLayout.setOnClickListener(this);

        mFitOriginalLayout = (LinearLayout) findViewById(R.id.fit_original_layout);
        mFitOriginalLayout.setOnClickListener(this);

        mFitSquareLayout = (LinearLayout) findViewById(R.id.fit_square_layout);
        mFitSquareLayout.setOnClickListener(this);
    }

    private void initData() {
        // Starts with the identity mapping over whatever the cache already holds.
        resetPosition(-1, -1);

        PhotoManager photoManager = new PhotoManager();
        photoManager.generateBitmapForCachedPhoto(new PhotoManager.GenerateBitmapForCachedPhotoCallback() {
            @Override
            public void onFinish() {
                // The finish callback may arrive after the screen closed. It is skipped then, and
                // otherwise the grid update is posted to the UI thread.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    mGridAdapter.setCachedPhotoList(PhotoCache.getInstance().getCachedPhotoList());
                    mGridAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the slot mapping as if the item at sourcePosition were moved to destPosition, with
     * the items between them shifted one slot. Equal arguments, including (-1, -1), give the
     * identity mapping. Each call starts from the original cache order, not from the previous
     * mapping.
     */
    void resetPosition(int sourcePosition, int destPosition) {
        mPositionList.clear();
        int totalCount = PhotoCache.getInstance().getCachedPhotoList().size();

        if (sourcePosition == destPosition) {
            for (int i = 0; i < totalCount; i ++) {
                mPositionList.add(i);
            }
        }
        else if (sourcePosition < destPosition) {
            // Example with 5 items, source 1 and dest 3: slots get 0,2,3,1,4. From the source slot
            // onward, slots before dest take the next index, and i+1 never passes dest, so the
            // modulo never wraps.
            boolean isFirst = false;
            for (int i = 0; i < totalCount; i ++) {
                if (i == sourcePosition) {
                    isFirst = true;
                }

                if (i == destPosition) {
                    mPositionList.add(sourcePosition);
                }
                else if (i < destPosition) {
                    mPositionList.add((i + (isFirst ? 1 : 0)) % totalCount);
                }
                else if (i > destPosition) {
                    mPositionList.add(i);
                }
            }
        }
        else if (sourcePosition > destPosition) {
            // Example with 5 items, source 3 and dest 1: slots get 0,3,1,2,4. Slots after dest
            // take the previous index until the source slot has been passed, and later slots keep
            // their own index.
            boolean isFirst = true;
            for (int i = 0; i < totalCount; i ++) {
                if (i == destPosition) {
                    mPositionList.add(sourcePosition);
                }
                else if (i < destPosition) {
                    mPositionList.add(i);
                }
                else if (i > destPosition) {
                    mPositionList.add((i - (isFirst ? 1 : 0)) % totalCount);
                }

                if (i == sourcePosition) {
                    isFirst = false;
                }
            }
        }
    }

    // OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_old_to_new_layout:
                doSort(GlobalConstants.SORT_TYPE.OLD_TO_NEW);
                break;
            case R.id.sort_new_to_old_layout:
                doSort(GlobalConstants.SORT_TYPE.NEW_TO_OLD);
                break;
            case R.id.sort_selection_order_layout:
                doSort(GlobalConstants.SORT_TYPE.SELECTION_ORDER);
                break;
            case R.id.sort_shuffle_layout:
                doSort(GlobalConstants.SORT_TYPE.SHUFFLE);
                break;
            case R.id.fit_original_layout:
                doFit(GlobalConstants.FIT_TYPE.ORIGINAL);
                break;
            case R.id.fit_square_layout:
                doFit(GlobalConstants.FIT_TYPE.SQUARE);
                break;
        }
    }

    /**
     * Closes the sort panel, then reorders the list returned by getCachedPhotoList in place.
     */
    private void doSort(GlobalConstants.SORT_TYPE sortType) {
        mSortButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        mSortLayout.setVisibility(View.GONE);

        switch (sortType) {
            case OLD_TO_NEW:
                Collections.sort(PhotoCache.getInstance().getCachedPhotoList(), new Comparator<CachedPhoto>() {
                    @Override
                    public int compare(CachedPhoto lhs, CachedPhoto rhs) {
                        return Long.compare(lhs.getTakenDate(), rhs.getTakenDate());
                    }
                });
                break;
            case NEW_TO_OLD:
                Collections.sort(PhotoCache.getInstance().getCachedPhotoList(), new Comparator<CachedPhoto>() {
                    @Override
                    public int compare(CachedPhoto lhs, CachedPhoto rhs) {
                        return Long.compare(rhs.getTakenDate(), lhs.getTakenDate());
                    }
                });
                break;
            case SELECTION_ORDER:
                Collections.sort(PhotoCache.getInstance().getCachedPhotoList(), new Comparator<CachedPhoto>() {
                    @Override
                    public int compare(CachedPhoto lhs, CachedPhoto rhs) {
                        // Ascending selection index; the subtraction puts lower indexes first.
                        return lhs.getSelectIndex() - rhs.getSelectIndex();
                    }
                });
                break;
            case SHUFFLE:
                // Copies the list, empties the cache, then refills it by repeatedly taking a
                // random remaining item. A random number from 0 to 9999 is reduced modulo the
                // remaining count, so with 3 left a draw of 7042 picks index 1. remove(Object)
                // drops the first equal element.
                List<CachedPhoto> cachedPhotoList = new ArrayList<CachedPhoto>();
                cachedPhotoList.addAll(PhotoCache.getInstance().getCachedPhotoList());
                PhotoCache.getInstance().removeAllCachedPhoto();
                while (cachedPhotoList.size() > 0) {
                    int position = (int) (Math.random() * 10000) % cachedPhotoList.size();
                    CachedPhoto cachedPhoto = cachedPhotoList.get(position);
                    cachedPhotoList.remove(cachedPhoto);
                    PhotoCache.getInstance().addCachedPhoto(cachedPhoto);
                }
                break;
        }

        mGridAdapter.notifyDataSetChanged();
    }

    private void doFit(GlobalConstants.FIT_TYPE fitType) {
        // Stores the fit choice in a global setting, not on this screen, and redraws the grid.
        GlobalConfig.mFitType = fitType;
        mFitButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        mFitLayout.setVisibility(View.GONE);
        mGridAdapter.notifyDataSetChanged();
    }

    public void onSort(View v) {
        // Toggles the sort panel and its highlighted button background, and always closes the fit
        // panel, so at most one panel is open.
        if (mSortLayout.getVisibility() == View.VISIBLE) {
            mSortButtonLayout.setBackgroundColor(Color.TRANSPARENT);
            mSortLayout.setVisibility(View.GONE);
        }
        else {
            mSortButtonLayout.setBackgroundColor(getResources().getColor(R.color.edit_moments_bottom_bar_button_bg));
            mSortLayout.setVisibility(View.VISIBLE);
        }

        mFitButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        mFitLayout.setVisibility(View.GONE);
    }

    public void onFit(View v) {
        // Mirror of onSort for the fit panel.
        if (mFitLayout.getVisibility() == View.VISIBLE) {
            mFitButtonLayout.setBackgroundColor(Color.TRANSPARENT);
            mFitLayout.setVisibility(View.GONE);
        }
        else {
            mFitButtonLayout.setBackgroundColor(getResources().getColor(R.color.edit_moments_bottom_bar_button_bg));
            mFitLayout.setVisibility(View.VISIBLE);
        }

        mSortButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        mSortLayout.setVisibility(View.GONE);
    }

    // EditMomentsClickCallback
    public void onAddClickCallback(View v) {
        finish();
    }

    public void onPhotoClickCallback(View v) {
        EditMomentsGridAdapter.ViewHolder holder = (EditMomentsGridAdapter.ViewHolder) v.getTag();
        int position = holder.mID;
        // Negative ids do not open the editor.
        if (position >= 0) {
            EditPhotoActivity.startActivityForResult(this, GlobalConstants.EDIT_PHOTO_CODE, position);
        }
    }

    public boolean onPhotoLongClickCallback(View v) {
        int position = ((EditMomentsGridAdapter.ViewHolder) v.getTag()).mID;

        // The clip text holds ITEM plus the position, but the drag handler finds the source from
        // the dragged view passed as local state to startDrag.
        ClipData.Item item = new ClipData.Item(GlobalConstants.ITEM + position);
        String[] clipDescriptions = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData clipData = new ClipData(GlobalConstants.LABEL, clipDescriptions, item);
        // Both overrides only call super, so the default shadow of the pressed cell is drawn.
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(v) {
            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            }

            @Override
            public void onDrawShadow(Canvas canvas) {
                super.onDrawShadow(canvas);
            }
        };
        v.startDrag(clipData, shadow, v, 0);
        mIsDrag = true;
        return true;
    }

    public void onRemoveClickCallback(View v) {
        EditMomentsGridAdapter.ViewHolder holder = (EditMomentsGridAdapter.ViewHolder) v.getTag();
        int position = holder.mID;
        if (position >= 0) {
            // The mapping is rebuilt after removal because the cache size changed.
            mGridAdapter.removeCachedPhotoByPosition(position);
            resetPosition(-1, -1);
            mGridAdapter.notifyDataSetChanged();
        }
    }

    public boolean onPhotoDragCallback(View v, DragEvent event) {
        // destPosition is the id of the cell receiving the event, and sourcePosition is the id of
        // the cell that started the drag.
        int destPosition = ((EditMomentsGridAdapter.ViewHolder)v.getTag()).mID;

        // from drag view
        View dragView = (View) event.getLocalState();
        int sourcePosition = -1;
        if (dragView != null) {
            EditMomentsGridAdapter.ViewHolder holder = (EditMomentsGridAdapter.ViewHolder) dragView.getTag();
            sourcePosition = holder.mID;
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // Entering a cell with id -1 leaves the mapping as it was.
                if (destPosition != -1) {
                    resetPosition(sourcePosition, destPosition);
                    mDestPosition = destPosition;
                    mGridAdapter.notifyDataSetChanged();
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (mIsDrag) {
                    mIsDrag = false;
                    refreshPosition();
                }
                break;
        }

        // Returning true keeps this cell receiving the rest of the drag events.
        return true;
    }

    private void refreshPosition() {
        // The new order is collected before the cache is cleared because the mapping refers to
        // indexes in the old order. The modulo keeps each index within the cache size.
        ArrayList<CachedPhoto> picItemList = new ArrayList<CachedPhoto>();

        int totalCount = PhotoCache.getInstance().getCachedPhotoList().size();
        int realPosition;
        for (int i = 0; i < mPositionList.size(); i ++) {
            realPosition = mPositionList.get(i);
            picItemList.add(PhotoCache.getInstance().getCachedPhotoByPosition(realPosition % totalCount));
        }

        PhotoCache.getInstance().removeAllCachedPhoto();
        for (int i = 0; i < picItemList.size(); i ++) {
            PhotoCache.getInstance().addCachedPhoto(picItemList.get(i));
        }

        mPositionList.clear();
        // Restores the identity mapping now that the cache itself holds the new order.
        for (int i = 0; i < totalCount; i ++) {
            mPositionList.add(i);
        }

        mGridAdapter.notifyDataSetChanged();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_next:
                doNext();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void doNext() {
        // Moves to the video editor only when at least one photo remains.
        if (PhotoCache.getInstance().getCachedPhotoList().size() > 0) {
            EditVideoActivity.startActivityForResult(this, GlobalConstants.EDIT_VIDEO_CODE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Whatever request or result arrives, the mapping is reset to the current cache size and
        // the grid redrawn.
        resetPosition(-1, -1);
        mGridAdapter.notifyDataSetChanged();
    }

    public void onBackPressed() {
        // A first back press closes an open panel, and only a press with no panel open finishes
        // the screen. The home button goes through here too.
        if (mSortLayout.getVisibility() == View.VISIBLE
                || mFitLayout.getVisibility() == View.VISIBLE) {
            mSortLayout.setVisibility(View.GONE);
            mSortButtonLayout.setBackgroundColor(Color.TRANSPARENT);
            mFitLayout.setVisibility(View.GONE);
            mFitButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            finish();
        }
    }

    /**
     * Plain launch with no extras and no result expected.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, EditMomentsActivity.class);
        context.startActivity(intent);
    }

}
