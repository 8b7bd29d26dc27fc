/*
 * Drives the video editor end to end under Robolectric. Photos are picked from the camera album
 * and the editor is opened. The tests then move the timeline seek bar and click panel entries, and
 * check the preview views, the frame strip and the values in GlobalConfig. openVideoEditor is
 * shared with the music and render tests. redAt reads pixels from the view as drawn, so
 * transitions can be checked by colour.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    /**
     * Waits until the last picked photo's bitmap is loaded before pressing Next, so the editor
     * opens with all bitmaps in the cache. The 50 ms idle gives its first preview time to settle.
     */
    static EditVideoActivity openVideoEditor(int photos) throws Exception {
        Activity moments = Flow.pickCameraPhotos(photos);
        Host.idleUntil(() -> PhotoCache.getInstance().getCachedPhotoByPosition(photos - 1).getOriginBitmap() != null);
        shadowOf(moments).clickMenuItem(R.id.action_next);
        EditVideoActivity activity = (EditVideoActivity) Flow.next(moments);
        Host.idleFor(50);
        return activity;
    }

    private static Bitmap shown(ImageView view) {
        // Returns null when the view shows nothing, and treats any drawable it does show as a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The red of the video area's pixel at (x, y), drawn as the render draws it. */
    private static int redAt(View video, int x, int y) {
        return Color.red(CommonUtils.getContentBitmap(video, video.getWidth(), video.getHeight()).getPixel(x, y));
    }

    @Test
    public void previewSeekTransitionFilterSpeedAndPlay() throws Exception {
        EditVideoActivity activity = openVideoEditor(3);
        LinearLayout frames = activity.findViewById(R.id.frame_layout);
        assertEquals(3, frames.getChildCount());
        ImageView current = activity.findViewById(R.id.current_photo_view);
        assertSame(PhotoCache.getInstance().getCachedPhotoByPosition(0).getOriginBitmap(), shown(current));

        SeekBar seek = activity.findViewById(R.id.frame_seek_bar);
        // Progress 500 selects the second photo and 999 the last, so the working index follows the
        // photo the timeline position falls on.
        seek.setProgress(500);
        assertEquals(1, GlobalConfig.mWorkingPhotoIndex);
        assertSame(PhotoCache.getInstance().getCachedPhotoByPosition(1).getOriginBitmap(), shown(current));
        seek.setProgress(999);
        assertEquals(2, GlobalConfig.mWorkingPhotoIndex);

        // Push (5): inside the first transition the next photo slides in from the right.
        activity.onTransition(null);
        LinearLayout transitions = activity.findViewById(R.id.transition_layout);
        // There are eight transition entries. Entry 7 does not pick one transition; it fills
        // mTransitionShuffles, here with three entries, matching the three photos.
        assertEquals(8, transitions.getChildCount());
        transitions.getChildAt(5).performClick();
        assertEquals(5, GlobalConfig.mTransition);
        ImageView next = activity.findViewById(R.id.next_photo_view);
        // Progress 300 is back in the first photo's part of the timeline, where the push has
        // already moved the current photo partly off to the left.
        seek.setProgress(300);
        assertSame(PhotoCache.getInstance().getCachedPhotoByPosition(1).getOriginBitmap(), shown(next));
        assertTrue(next.getX() > 0 && next.getX() < next.getWidth());
        assertTrue(current.getX() < 0);
        // Slide (1) is drawn by CurrentImageView over the next photo.
        transitions.getChildAt(1).performClick();
        seek.setProgress(310);
        assertNull(shown(current));
        assertSame(PhotoCache.getInstance().getCachedPhotoByPosition(1).getOriginBitmap(), shown(next));
        // The outgoing yellow photo still covers the left part, the green one shows on the right.
        View video = activity.findViewById(R.id.video_layout);
        int w = video.getWidth();
        // Both points lie on the row w − 5 pixels down: x = 5 sits near the left edge and x = w −
        // 5 near the right.
        assertTrue(redAt(video, 5, w - 5) > 200);
        assertTrue(redAt(video, w - 5, w - 5) < 100);
        // Circle (2), straight from a still frame: green inside the growing hole, yellow outside.
        seek.setProgress(0);
        transitions.getChildAt(2).performClick();
        seek.setProgress(316);
        assertTrue(redAt(video, 5, w - 5) > 200);
        assertTrue(redAt(video, w / 2, w * 7 / 8) < 100);
        transitions.getChildAt(7).performClick();
        assertEquals(3, GlobalConfig.mTransitionShuffles.size());

        // Filters: each entry refreshes the preview and the strip; "none" restores the photos.
        activity.onFilter(null);
        LinearLayout filters = activity.findViewById(R.id.filter_layout);
        assertEquals(15, filters.getChildCount());
        // Back to the first photo, so the filtered preview can be compared with photo 0 and with
        // strip child 0.
        seek.setProgress(0);
        filters.getChildAt(3).performClick();
        assertSame(GlobalConfig.getFilter(3), GlobalConfig.getFilter());
        Bitmap filtered = shown(current);
        // The filter produces a new bitmap, and that same instance is placed in the strip.
        assertNotSame(PhotoCache.getInstance().getCachedPhotoByPosition(0).getOriginBitmap(), filtered);
        assertSame(filtered, shown((ImageView) ((LinearLayout) activity.findViewById(R.id.frame_layout)).getChildAt(0)));
        filters.getChildAt(0).performClick();
        assertNull(GlobalConfig.getFilter());
        assertSame(PhotoCache.getInstance().getCachedPhotoByPosition(0).getOriginBitmap(), shown(current));

        // Speed: 1.0 to 30.0 seconds.
        activity.onSpeed(null);
        SeekBar speed = activity.findViewById(R.id.speed_seek_bar);
        // mTotalSecond is 1 + progress / 10: 290 gives 30.0 s, 0 gives 1.0 s, and 10 gives 2.0 s.
        speed.setProgress(290);
        assertEquals(30f, GlobalConfig.mTotalSecond, 0);
        assertEquals("30.0s", ((TextView) activity.findViewById(R.id.min_speed_view)).getText().toString());
        speed.setProgress(0);
        assertEquals(1f, GlobalConfig.mTotalSecond, 0);

        // Play runs the timeline; opening a panel pauses it.
        activity.onPlay(null);
        // Waits for the timer to move the seek bar forward, which shows playback is running before
        // the panel is opened.
        Host.idleUntil(() -> seek.getProgress() > 100);
        activity.onSpeed(null);
        // A tick already running when the timer is cancelled still completes.
        Host.idleFor(50);
        int paused = seek.getProgress();
        Host.idleFor(100);
        // The progress is unchanged after another 100 ms, which shows the timer stopped when the
        // speed panel opened.
        assertEquals(paused, seek.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_layout).getVisibility());
    }

    @Test
    public void editFromThePreviewRefreshesStripAndPreview() throws Exception {
        EditVideoActivity activity = openVideoEditor(3);
        SeekBar seek = activity.findViewById(R.id.frame_seek_bar);
        // Progress 500 makes photo 1 the working photo, and onEdit passes it on as the POSITION
        // extra.
        seek.setProgress(500);
        activity.onEdit(null);
        EditPhotoActivity edit = (EditPhotoActivity) Flow.next(activity);
        assertEquals(1, edit.getIntent().getIntExtra("POSITION", -1));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        Flow.returnResult(activity, edit);
        Bitmap edited = PhotoCache.getInstance().getCachedPhotoByPosition(1).getOriginBitmap();
        // Done stores the edited bitmap in the cache at the same position, 600 pixels wide here.
        // The preview and strip child 1 both show that very instance.
        assertEquals(600, edited.getWidth());
        assertSame(edited, shown((ImageView) activity.findViewById(R.id.current_photo_view)));
        LinearLayout frames = activity.findViewById(R.id.frame_layout);
        assertSame(edited, shown((ImageView) frames.getChildAt(1)));

        activity.onEdit(null);
        EditPhotoActivity delete = (EditPhotoActivity) Flow.next(activity);
        // Deleting from the photo editor removes the photo from the cache. The strip shrinks to
        // two frames, and the timeline and working index go back to the start.
        delete.onDelete(null);
        Flow.returnResult(activity, delete);
        assertEquals(2, frames.getChildCount());
        assertEquals(0, seek.getProgress());
        assertEquals(0, GlobalConfig.mWorkingPhotoIndex);
    }
}
