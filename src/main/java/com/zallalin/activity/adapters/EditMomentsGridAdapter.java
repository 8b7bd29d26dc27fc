/*
 * Drives the photo grid of the moments editor: one cell per cached photo, plus a final add cell.
 * Every click, long click, remove tap, add tap and drag event on a cell goes to a single
 * EditMomentsClickCallback. The activity's mPositionList decides which photo a cell shows. While
 * the activity's mIsDrag is set, the cell at mDestPosition is hidden, so the activity must update
 * those fields and then refresh the grid. Cells carry their ViewHolder as a tag, so callbacks can
 * read mID from the view that was touched.
 */
package com.zallalin.activity.adapters;

import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallalin.activity.R;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.ui.EditMomentsActivity;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;

public class EditMomentsGridAdapter extends BaseAdapter {

    private EditMomentsActivity   mActivity;
    private LayoutInflater        mLayoutInflater;
    private List<CachedPhoto>     mCachedPhotoList;
    private int                   mGridItemHeight;
    /**
     * Set through setEditMomentsClickCallback; each listener checks it for null when the event
     * fires, so it may be set after cells already exist.
     */
    private EditMomentsClickCallback mClickCallBack;

    public EditMomentsGridAdapter(EditMomentsActivity activity) {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);

        // Computed once here; each newly inflated cell's photo view gets this height, and recycled
        // cells keep it.
        mGridItemHeight = CommonUtils.getGridItemHeight(activity);
    }

    public void setCachedPhotoList(List<CachedPhoto> list) {
        mCachedPhotoList = list;
    }

    @Override
    public int getCount() {
        // One extra cell at the end for the "add" button
        int size = mCachedPhotoList == null ? 0 : mCachedPhotoList.size();
        // With three photos the count is four: positions 0 to 2 are photos and position 3 is the
        // add cell. With no list the grid holds just the add cell.
        size = size + 1;
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.edit_moments_grid_item, null);

            ImageView photoView = (ImageView) convertView.findViewById(R.id.photo_view);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
            lp.height = mGridItemHeight;
            photoView.setLayoutParams(lp);

            ImageView editView = (ImageView) convertView.findViewById(R.id.edit_text);
            ImageView removeView = (ImageView) convertView.findViewById(R.id.remove_view);
            ImageView addView = (ImageView) convertView.findViewById(R.id.add_view);

            viewHolder = new ViewHolder();

            viewHolder.mPhotoView = photoView;
            viewHolder.mPhotoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mClickCallBack != null) {
                        mClickCallBack.onPhotoClickCallback(v);
                    }
                }
            });
            viewHolder.mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Defaults to true, so a long press is consumed when no callback is set.
                    boolean isLongClick = true;
                    if (mClickCallBack != null) {
                        isLongClick = mClickCallBack.onPhotoLongClickCallback(v);
                    }

                    return isLongClick;
                }
            });

            viewHolder.mRemoveView = removeView;
            viewHolder.mRemoveView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mClickCallBack != null) {
                        mClickCallBack.onRemoveClickCallback(v);
                    }
                }
            });
            viewHolder.mEditView = editView;
            viewHolder.mAddView = addView;
            viewHolder.mAddView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mClickCallBack != null) {
                        mClickCallBack.onAddClickCallback(v);
                    }
                }
            });

            viewHolder.mConvertView = convertView;
            viewHolder.mConvertView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    if (mClickCallBack != null) {
                        mClickCallBack.onPhotoDragCallback(view, dragEvent);
                    }
                    // Returns true whatever the callback returns, so the cell keeps receiving the
                    // rest of the drag's events.
                    return true;
                }
            });

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        // A position equal to the list size, or position 0 when the list is null, falls through to
        // the add-cell branch below.
        if (mCachedPhotoList != null && mCachedPhotoList.size() != position) {
            // Map the grid position to the photo currently shown there (order may change while dragging)
            int cachedPhotoIndex = mActivity.mPositionList.get(position % mActivity.mPositionList.size()) % mCachedPhotoList.size();
            // During a drag, only the bitmap and visibility are refreshed. The cell at
            // mDestPosition is hidden, leaving a gap where the dragged photo will land. Tags, mID
            // and scale type keep the values from the last non-drag bind.
            if (mActivity.mIsDrag) {
                viewHolder.mPhotoView.setImageBitmap(mCachedPhotoList.get(cachedPhotoIndex).getOriginBitmap());
                if (position == mActivity.mDestPosition) {
                    viewHolder.mPhotoView.setVisibility(View.INVISIBLE);
                    viewHolder.mEditView.setVisibility(View.INVISIBLE);
                    viewHolder.mRemoveView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.mPhotoView.setVisibility(View.VISIBLE);
                    viewHolder.mEditView.setVisibility(View.VISIBLE);
                    viewHolder.mRemoveView.setVisibility(View.VISIBLE);
                }

            } else {
                // mID records the grid position. Tagging the photo and remove views with the
                // holder lets the callbacks recover it from the clicked view.
                viewHolder.mID = position;
                viewHolder.mAddView.setVisibility(View.GONE);

                viewHolder.mPhotoView.setVisibility(View.VISIBLE);

                viewHolder.mPhotoView.setTag(viewHolder);

                viewHolder.mEditView.setVisibility(View.VISIBLE);

                viewHolder.mRemoveView.setVisibility(View.VISIBLE);
                viewHolder.mRemoveView.setTag(viewHolder);

                // ORIGINAL fit shows the whole photo inside the cell; other fit types fill the
                // cell and crop the overflow.
                if (GlobalConfig.mFitType == GlobalConstants.FIT_TYPE.ORIGINAL) {
                    viewHolder.mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    viewHolder.mPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                CachedPhoto cachedPhoto = mCachedPhotoList.get(cachedPhotoIndex);
                viewHolder.mPhotoView.setImageBitmap(cachedPhoto.getOriginBitmap());
            }

        }
        else {
            // -1 marks the add cell. Its photo, edit and remove views are INVISIBLE rather than
            // GONE, so they still take up their space.
            viewHolder.mID = -1;
            viewHolder.mAddView.setVisibility(View.VISIBLE);

            viewHolder.mPhotoView.setVisibility(View.INVISIBLE);
            viewHolder.mEditView.setVisibility(View.INVISIBLE);
            viewHolder.mRemoveView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Removes from the list given to setCachedPhotoList, which is held by reference. A null list
     * or an out-of-range position is ignored, and no observers are notified here.
     */
    public void removeCachedPhotoByPosition(int position) {
        if (mCachedPhotoList != null && position >= 0 && mCachedPhotoList.size() > position) {
            mCachedPhotoList.remove(position);
        }
    }

    public void setEditMomentsClickCallback(EditMomentsClickCallback callback) {
        mClickCallBack = callback;
    }

    public interface EditMomentsClickCallback {

        void onPhotoClickCallback(View view);
        boolean onPhotoLongClickCallback(View view);
        void onRemoveClickCallback(View view);
        void onAddClickCallback(View view);
        boolean onPhotoDragCallback(View view, DragEvent dragEvent);
    }

    /**
     * Public so click callbacks can read mID from the tag of a photo or remove view.
     */
    public class ViewHolder {

        private ImageView   mPhotoView;
        private ImageView   mRemoveView;
        private ImageView   mEditView;
        private ImageView   mAddView;

        private View        mConvertView;
        public  int         mID;
    }

}
