/*
 * Drives EditMomentsActivity with four Camera photos picked through Flow. Checks the sort options,
 * the original fit, drag-and-drop reordering, removing a photo and the add cell at the end of the
 * grid. Flow.names reads the order from PhotoCache, the shared list that the screen edits.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class EditMomentsActivityTest {

    @Test
    public void sortFitRemoveAndDrag() throws Exception {
        EditMomentsActivity activity = (EditMomentsActivity) Flow.pickCameraPhotos(4);
        GridView grid = activity.findViewById(R.id.grid_view);
        // The grid holds one cell per photo plus a final add cell. Waiting for the first drawable
        // lets the asynchronous image load bind before the cells are inspected.
        Host.idleUntil(() -> grid.getChildCount() == 5 && ((ImageView) grid.getChildAt(0).findViewById(R.id.photo_view)).getDrawable() != null);
        assertEquals(View.VISIBLE, grid.getChildAt(4).findViewById(R.id.add_view).getVisibility());

        // Photos were picked newest first, so selection order and new-to-old give the same
        // sequence here, and old-to-new reverses it.
        assertEquals("yellow green red blue", Flow.names());
        activity.onSort(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_layout).getVisibility());
        activity.findViewById(R.id.sort_old_to_new_layout).performClick();
        assertEquals("blue red green yellow", Flow.names());
        assertEquals(View.GONE, activity.findViewById(R.id.sort_layout).getVisibility());
        activity.findViewById(R.id.sort_new_to_old_layout).performClick();
        assertEquals("yellow green red blue", Flow.names());
        activity.findViewById(R.id.sort_old_to_new_layout).performClick();
        // Choosing selection order after old-to-new brings back the pick order, so the screen
        // keeps that order apart from the current sort.
        activity.findViewById(R.id.sort_selection_order_layout).performClick();
        assertEquals("yellow green red blue", Flow.names());
        activity.findViewById(R.id.sort_shuffle_layout).performClick();
        // Shuffle order is random, so only the count is checked, and selection order then resets
        // the list for the drag check.
        assertEquals(4, PhotoCache.getInstance().getCachedPhotoList().size());
        activity.findViewById(R.id.sort_selection_order_layout).performClick();

        activity.onFit(null);
        activity.findViewById(R.id.fit_original_layout).performClick();
        Host.idleFor(50);
        assertEquals(GlobalConstants.FIT_TYPE.ORIGINAL, GlobalConfig.mFitType);
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) grid.getChildAt(0).findViewById(R.id.photo_view)).getScaleType());

        // Long press on the first photo, drag it onto the third, drop.
        View source = grid.getChildAt(0).findViewById(R.id.photo_view);
        source.performLongClick();
        // Entering the third cell and then ending the drag moves the first photo there and shifts
        // the photos in between forward: yellow green red blue becomes green red yellow blue.
        activity.onPhotoDragCallback(grid.getChildAt(2), DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).setLocalState(source).build());
        activity.onPhotoDragCallback(grid.getChildAt(2), DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(source).build());
        assertEquals("green red yellow blue", Flow.names());

        grid.getChildAt(0).findViewById(R.id.remove_view).performClick();
        Host.idleFor(50);
        assertEquals("red yellow blue", Flow.names());
        // Three photos remain, plus the add cell.
        assertEquals(4, grid.getChildCount());

        grid.getChildAt(3).findViewById(R.id.add_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
