/*
 * Checks four editing rules one at a time, without going through the screens: reordering the photo
 * position list, listing fonts from the system font folder, sizing a text sticker, and turning a
 * touch on the grey panel into a colour. Each test builds only what it needs, so their order does
 * not matter. The font test adds files to a shared folder and removes them again.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.logic.FontManager;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.widget.GreyColorPanel;
import com.zallalin.activity.widget.TextStickerView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {

    @Test
    public void resetPositionMovesTheSourceToTheDestination() {
        // The position list is sized from the photo cache, so the cache is cleared before the five
        // empty photos are added.
        CommonUtils.cleanGlobalDataAndConfig();
        for (int i = 0; i < 5; i++) {
            PhotoCache.getInstance().addCachedPhoto(new CachedPhoto());
        }
        EditMomentsActivity activity = new EditMomentsActivity();
        // Moving -1 to -1 changes nothing and leaves the identity order of the five cached photos.
        activity.resetPosition(-1, -1);
        assertEquals("[0, 1, 2, 3, 4]", activity.mPositionList.toString());
        activity.resetPosition(1, 3);
        assertEquals("[0, 2, 3, 1, 4]", activity.mPositionList.toString());
        // The expected lists show that each call starts again from the identity order. From [0, 1,
        // 2, 3, 4], moving index 3 to index 1 gives [0, 3, 1, 2, 4]. It does not apply the move on
        // top of the previous result.
        activity.resetPosition(3, 1);
        assertEquals("[0, 3, 1, 2, 4]", activity.mPositionList.toString());
        activity.resetPosition(0, 4);
        assertEquals("[1, 2, 3, 4, 0]", activity.mPositionList.toString());
    }

    @Test
    public void fontManagerMapsFontFilesToTheirNames() throws Exception {
        Host.setUp(new File("stubs/sample"));
        File notes = new File("/system/fonts/notes.txt");
        File font = new File("/system/fonts/My.Font.OTF");
        // Two files go in: an empty non-font file, and a copy of a font with a dotted, upper-case
        // extension. They test which files count as fonts and how the name is cut: only the last
        // extension is removed, so "My.Font.OTF" becomes "My.Font".
        Files.write(notes.toPath(), new byte[0]);
        Files.copy(new File("/system/fonts/DejaVuSans.ttf").toPath(), font.toPath());
        try {
            HashMap<String, String> fonts = new FontManager().enumerateFonts();
            assertEquals("DejaVuSans", fonts.get("/system/fonts/DejaVuSans.ttf"));
            assertEquals("My.Font", fonts.get(font.getPath()));
            assertFalse(fonts.containsKey(notes.getPath()));
        } finally {
            // Deleted even when an assertion fails, so the font folder goes back to its starting
            // contents for other tests.
            notes.delete();
            font.delete();
        }
    }

    @Test
    public void stickerSizeFollowsTheTextAndTheScreenWidth() {
        EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
        int screenWidth = CommonUtils.getScreenWidth(activity);
        TextStickerView sticker = new TextStickerView(activity, "");
        sticker.setText("A long title that is wider than fifty pixels a letter");
        // A tolerance of one pixel absorbs float rounding. The long text is expected to give the
        // screen width plus 70.
        assertEquals(screenWidth + 70, sticker.myWidth, 1);
        sticker.setText("i");
        assertEquals(screenWidth / 50f * 50 + 70, sticker.myHeight, 1);
    }

    @Test
    public void greyPanelLevelFollowsTheTouchHeight() {
        GreyColorPanel panel = new GreyColorPanel(RuntimeEnvironment.getApplication());
        panel.layout(0, 0, 40, 200);
        final int[] colors = new int[3];
        final int[] count = new int[1];
        // Single-element arrays let the lambda record each colour and advance a counter while the
        // arrays stay effectively final.
        panel.setListener(color -> colors[count[0]++] = color);
        for (float y : new float[] {0, 100, 200}) {
            long now = SystemClock.uptimeMillis();
            panel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        // The level falls linearly from the top to the bottom of the 200-pixel panel. At y = 100
        // it is 255 × (1 − 100/200) = 127.5, which is stored as 0x7f.
        assertEquals(0xffffffff, colors[0]);
        assertEquals(0xff7f7f7f, colors[1]);
        assertEquals(0xff000000, colors[2]);
    }
}
