/*
 * Tests the first screen, where photos are picked. It covers the album list, opening an album grid
 * and going back, the selection strip with its ten-photo cap and delete buttons, and moving on to
 * the moments editor. Each test launches the app afresh on the sample stub data and checks the
 * selection held in PhotoCache.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.data.Album;
import com.zallalin.activity.logic.PhotoCache;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotosActivityTest {

    private SelectPhotosActivity activity;

    @Before
    public void launch() throws Exception {
        Host.setUp(new File("stubs/sample"));
        activity = (SelectPhotosActivity) Host.launch();
    }

    private ListView albumList() throws InterruptedException {
        // Albums load later, so the helper waits both for the list view to exist and for it to
        // show two rows.
        Host.idleUntil(() -> activity.findViewById(R.id.list_view) != null
                && ((ListView) activity.findViewById(R.id.list_view)).getChildCount() == 2);
        return activity.findViewById(R.id.list_view);
    }

    @Test
    public void albumListAndBackNavigation() throws Exception {
        ListView list = albumList();
        // The label carries the photo count in brackets, followed by a trailing space.
        assertEquals("Camera ( 5 ) ", ((TextView) list.getChildAt(0).findViewById(R.id.name_view)).getText().toString());
        assertEquals("Travel", ((Album) list.getItemAtPosition(1)).getBucketName());

        Flow.openCamera(activity);
        assertEquals("Camera", activity.getSupportActionBar().getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        GridView grid = activity.findViewById(R.id.grid_view);
        // Selects one photo in the grid. The home button then returns to the album list, and the
        // selection is kept.
        grid.performItemClick(null, 0, 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        albumList();
        assertEquals("Albums", activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, PhotoCache.getInstance().getCachedPhotoList().size());

        // Back from the album list finishes the screen and empties the cache.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, PhotoCache.getInstance().getCachedPhotoList().size());
    }

    @Test
    public void selectionStripCapDeleteAndNext() throws Exception {
        // With nothing selected, Next starts no screen.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertNull(shadowOf(activity).getNextStartedActivity());

        GridView grid = Flow.openCamera(activity);
        for (int i = 0; i < 12; i++) {
            // Twelve clicks cycle over the first four photos: 0, 1, 2, 3, 0, 1 and so on. Repeated
            // photos are counted again, and the count stops at ten.
            grid.performItemClick(null, i % 4, 0);
        }
        TextView count = activity.findViewById(R.id.gallery_count_view);
        LinearLayout strip = activity.findViewById(R.id.gallery_layout);
        assertEquals("10 / 10", count.getText().toString());
        assertEquals(10, strip.getChildCount());
        // Each strip item is a 75dp square, side by side.
        int side = activity.getResources().getDimensionPixelSize(R.dimen.common_75dp);
        // Strip children have no size until they are laid out.
        Host.idleUntil(() -> strip.getChildAt(2).getWidth() > 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(side, strip.getChildAt(i).getWidth());
            assertEquals(side, strip.getChildAt(i).getHeight());
            assertEquals(i * side, strip.getChildAt(i).getLeft());
        }

        // Deleting the second strip entry removes it from the strip, the count and the cache at
        // once.
        strip.getChildAt(1).findViewById(R.id.delete_view).performClick();
        assertEquals("9 / 10", count.getText().toString());
        assertEquals(9, strip.getChildCount());
        assertEquals(9, PhotoCache.getInstance().getCachedPhotoList().size());

        activity.findViewById(R.id.gallery_commit_layout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMomentsActivity.class.getName(), next.getComponent().getClassName());
    }
}
