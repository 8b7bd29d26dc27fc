/*
 * Opens EditPhotoActivity from EditMomentsActivity on one picked photo and walks its tools. These
 * are rotation, text stickers with their text, font, colours and alpha, closing a sticker,
 * rebuilding on recreate, duplicating, saving with Done and deleting, plus pan and zoom under the
 * original fit. Changes are read back from the CachedPhoto in PhotoCache and from the views, and
 * the result codes set for the caller are checked.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.widget.TextStickerView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditPhotoActivityTest {

    /**
     * Sends a single-pointer event with equal down and event times through dispatchTouchEvent, so
     * the view's own touch handling runs, then recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rotateDuplicateStickerDoneAndDelete() throws Exception {
        EditMomentsActivity moments = (EditMomentsActivity) Flow.pickCameraPhotos(3);
        GridView grid = moments.findViewById(R.id.grid_view);
        Host.idleUntil(() -> grid.getChildCount() == 4 && ((ImageView) grid.getChildAt(1).findViewById(R.id.photo_view)).getDrawable() != null);
        grid.getChildAt(1).findViewById(R.id.photo_view).performClick();
        // Built with a controller rather than Flow.next so that this same activity can be
        // recreated later.
        ActivityController<EditPhotoActivity> controller = Robolectric.buildActivity(EditPhotoActivity.class,
                shadowOf(moments).getNextStartedActivity()).setup();
        EditPhotoActivity activity = controller.get();
        // Runs the tasks due within 20 ms on the main looper before the photo area, expected to be
        // square, is measured.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
        CachedPhoto photo = PhotoCache.getInstance().getCachedPhotoByPosition(1);
        RelativeLayout photoLayout = activity.findViewById(R.id.photo_layout);
        assertEquals(photoLayout.getWidth(), photoLayout.getHeight());

        // The 90 degree turn is expected both on the cached photo and on the photo view.
        activity.onRotate(null);
        assertEquals(90f, photo.getRotation(), 0);
        assertEquals(90f, activity.findViewById(R.id.photo_view).getRotation(), 0);

        // A sticker: the first tap on the active sticker opens the text field, IME Done sets it.
        activity.onText(null);
        Host.idleFor(50);
        // The first sticker is expected at index 1 of the photo layout and is active once added.
        TextStickerView sticker = (TextStickerView) photoLayout.getChildAt(1);
        assertTrue(sticker.isActive());
        activity.onClickTextSticker(sticker);
        EditText editText = activity.findViewById(R.id.edit_text);
        assertEquals(View.VISIBLE, editText.getVisibility());
        editText.setText("Hello");
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello", sticker.getText());
        assertEquals(View.GONE, editText.getVisibility());

        // Font and colours change the active sticker.
        activity.onSelectFont(null);
        ListView fonts = activity.findViewById(R.id.font_list_view);
        assertTrue(fonts.getCount() > 0);
        fonts.performItemClick(null, 0, 0);
        activity.onSelectColor(null);
        Host.idleFor(50);
        View grey = activity.findViewById(R.id.text_style_grey_color_panel);
        // The grey panel maps height to brightness: its top gives white, and a point below its
        // bottom still gives black.
        touch(grey, MotionEvent.ACTION_DOWN, 5, 0);
        assertEquals(0xffffffff, sticker.getTextColor());
        touch(grey, MotionEvent.ACTION_MOVE, 5, grey.getHeight() + 20);
        assertEquals(0xff000000, sticker.getTextColor());
        View spectrum = activity.findViewById(R.id.text_style_cmyk_color_panel);
        touch(spectrum, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0xff1e88e5, sticker.getTextColor());

        // A half transparent sticker draws its text at half alpha.
        sticker.setActive(false);
        sticker.setAlpha(0.5f);
        // The highest alpha over all pixels must be about 255 times 0.5, that is 127 within 2, so
        // no pixel of the text is drawn opaque.
        Bitmap drawn = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(drawn));
        int maxAlpha = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                maxAlpha = Math.max(maxAlpha, Color.alpha(drawn.getPixel(x, y)));
            }
        }
        assertEquals(127, maxAlpha, 2);
        sticker.setAlpha(1);

        // A second sticker, closed by its corner. Tapping the first while the second's text field
        // is open closes the field, so Done cannot write that text onto the first.
        activity.onText(null);
        Host.idleFor(50);
        TextStickerView second = (TextStickerView) photoLayout.getChildAt(2);
        activity.onClickTextSticker(second);
        activity.onClickTextSticker(sticker);
        assertEquals(View.GONE, editText.getVisibility());
        // A down and an up at (5, 5), the second sticker's corner, close it, leaving the photo and
        // the first sticker in the layout and one sticker on the cached photo.
        touch(second, MotionEvent.ACTION_DOWN, 5, 5);
        touch(second, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(2, photoLayout.getChildCount());
        assertEquals(1, photo.getStickerViewList().size());

        // Turning the device rebuilds the screen around the same sticker.
        activity = controller.recreate().get();
        photoLayout = activity.findViewById(R.id.photo_layout);
        assertSame(sticker, photoLayout.getChildAt(1));
        // Duplicating grows the list from three to four, and position 2 then holds the same
        // CachedPhoto object, not a copy.
        activity.onDuplicate(null);
        assertEquals(4, PhotoCache.getInstance().getCachedPhotoList().size());
        assertSame(photo, PhotoCache.getInstance().getCachedPhotoByPosition(2));

        Bitmap before = photo.getOriginBitmap();
        // Done sets result code 300 and replaces the photo's origin bitmap with a new 600 by 600
        // one, while the sticker text stays as it was.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(300, shadowOf(activity).getResultCode());
        Bitmap edited = photo.getOriginBitmap();
        assertNotSame(before, edited);
        assertEquals(600, edited.getWidth());
        assertEquals(600, edited.getHeight());
        assertEquals("Hello", sticker.getText());

        // Delivering the result to the moments screen rebinds its grid, and cell 2 then shows the
        // edited bitmap itself.
        Flow.returnResult(moments, activity);
        Host.idleFor(50);
        assertSame(edited, ((android.graphics.drawable.BitmapDrawable) ((ImageView) grid.getChildAt(2)
                .findViewById(R.id.photo_view)).getDrawable()).getBitmap());

        grid.getChildAt(0).findViewById(R.id.photo_view).performClick();
        EditPhotoActivity second2 = (EditPhotoActivity) Flow.next(moments);
        // Delete sets result code 200 and takes the photo out of PhotoCache, four down to three.
        second2.onDelete(null);
        assertEquals(200, shadowOf(second2).getResultCode());
        assertEquals(3, PhotoCache.getInstance().getCachedPhotoList().size());
    }

    @Test
    public void opensWholeWithFitOriginalThenPansZoomsAndBackKeepsIt() throws Exception {
        EditMomentsActivity moments = (EditMomentsActivity) Flow.pickCameraPhotos(2);
        // The original fit is chosen before the editor opens, so the editor shows the whole photo
        // instead of filling the square.
        moments.onFit(null);
        moments.findViewById(R.id.fit_original_layout).performClick();
        GridView grid = moments.findViewById(R.id.grid_view);
        Host.idleUntil(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(1).findViewById(R.id.photo_view)).getDrawable() != null);
        grid.getChildAt(1).findViewById(R.id.photo_view).performClick();
        EditPhotoActivity activity = (EditPhotoActivity) Flow.next(moments);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));

        ImageView photoView = activity.findViewById(R.id.photo_view);
        // Under original fit the photo spans the full width, is centred vertically and is shorter
        // than the view, so the picked photo is wider than it is tall.
        RectF shown = shownRect(photoView);
        assertEquals(photoView.getWidth(), shown.width(), 1);
        assertEquals(photoView.getHeight() / 2f, shown.centerY(), 1);
        assertTrue(shown.height() < photoView.getHeight());

        touch(photoView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(photoView, MotionEvent.ACTION_MOVE, 130, 110);
        // A 30 px move in x shifts the drawn image's left edge by 30.
        assertEquals(shown.left + 30, shownRect(photoView).left, 1);
        touch(photoView, MotionEvent.ACTION_UP, 130, 110);
        float width = shownRect(photoView).width();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] near = {coords(150, 150), coords(170, 150)};
        MotionEvent.PointerCoords[] far = {coords(140, 150), coords(180, 150)};
        long now = SystemClock.uptimeMillis();
        // The second pointer goes down with index 1 in the action's pointer-index bits (1 << 8).
        // The fingers start 20 px apart and move to 40 px apart, so the drawn width must double.
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pointers, near, 0, 0, 1, 1, 0, 0, 0, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, pointers, far, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(width * 2, shownRect(photoView).width(), 1);

        // Back leaves result code 0, RESULT_CANCELED, yet the cached photo's matrix equals the
        // view's current one, so the pan and zoom are kept.
        activity.onBackPressed();
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals(photoView.getImageMatrix(), PhotoCache.getInstance().getCachedPhotoByPosition(1).getMatrix());
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    private static RectF shownRect(ImageView view) {
        // Maps the drawable's intrinsic bounds through the view's image matrix, giving the
        // rectangle where the photo is drawn in view coordinates.
        RectF rect = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
        view.getImageMatrix().mapRect(rect);
        return rect;
    }
}
