/*
 * Pins rules of the video editor and its helpers on known inputs. It checks that the
 * frame-to-photo mapping and the transition offset agree on every frame of a 60-frame timeline,
 * that filter indexes wrap, and how video quality maps to size. It also checks how MusicManager
 * names file Uris, resolves media-store Uris and answers null. GlobalConfig is static shared
 * state, so the values set here carry over between calls.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.zallalin.activity.R;
import com.zallalin.activity.data.Music;
import com.zallalin.activity.logic.MusicManager;
import com.zallalin.activity.utils.GlobalConfig;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With 3 photos over 2 s (60 frames) each photo has 21.6 frames: 16.8 still, then 4.8 of
     * transition; the last photo has none. setCurrentFrame shows the next photo exactly on the
     * frames that getTransitionFrame counts as transition frames.
     */
    @Test
    public void setCurrentFrameAndGetTransitionFramePartitionTheTimelineAlike() throws Exception {
        // The editor is opened on three photos, and the per-photo frame counts in the javadoc are
        // based on that.
        EditVideoActivity activity = EditVideoActivityTest.openVideoEditor(3);
        // Two seconds gives the 60-frame timeline that the loop below walks frame by frame.
        GlobalConfig.mTotalSecond = 2f;
        ImageView next = activity.findViewById(R.id.next_photo_view);
        StringBuilder transitions = new StringBuilder();
        for (int frame = 0; frame < 60; frame++) {
            // setCurrentFrame and getTransitionFrame are private, so they are called by
            // reflection.
            ReflectionHelpers.callInstanceMethod(activity, "setCurrentFrame",
                    ClassParameter.from(int.class, frame), ClassParameter.from(boolean.class, true));
            int offset = ReflectionHelpers.callInstanceMethod(activity, "getTransitionFrame", ClassParameter.from(int.class, frame));
            boolean showsNext = next.getDrawable() != null && ((BitmapDrawable) next.getDrawable()).getBitmap() != null;
            // The next-photo view must hold a bitmap exactly on frames with a non-negative
            // transition offset whose current photo is not the last.
            assertEquals("frame " + frame, offset >= 0 && GlobalConfig.mWorkingPhotoIndex < 2, showsNext);
            if (offset >= 0) {
                transitions.append(frame).append(':').append(GlobalConfig.mWorkingPhotoIndex).append(' ');
            }
            // The photo index is the frame divided by 21.6, truncated: frame 21 gives 0.97, so
            // photo 0, and frame 22 gives 1.02, so photo 1.
            assertEquals("frame " + frame, (int) (frame / 21.6f), GlobalConfig.mWorkingPhotoIndex);
        }
        // Photo 0 is still up to 16.8, so 17 is its first transition frame and 21 its last (below
        // 21.6). Photo 1 is still up to 38.4, so its transition frames run from 39 to 43 (below
        // 43.2).
        assertEquals("17:0 18:0 19:0 20:0 21:0 39:1 40:1 41:1 42:1 43:1 ", transitions.toString());
    }

    @Test
    public void filterIndexWrapsAndVideoSizeFollowsQuality() {
        // Index 15 yields no filter, while 16 yields the same instance as 1.
        assertNull(GlobalConfig.getFilter(15));
        assertSame(GlobalConfig.getFilter(1), GlobalConfig.getFilter(16));
        // Quality levels 0, 1 and 2 give sizes of 600, 320 and 160.
        GlobalConfig.mVideoQuality = 0;
        assertEquals(600, GlobalConfig.getVideoSize());
        GlobalConfig.mVideoQuality = 1;
        assertEquals(320, GlobalConfig.getVideoSize());
        GlobalConfig.mVideoQuality = 2;
        assertEquals(160, GlobalConfig.getVideoSize());
        // After cleanGlobalConfig the size is back to 600, the quality-0 value.
        GlobalConfig.cleanGlobalConfig();
        assertEquals(600, GlobalConfig.getVideoSize());
    }

    @Test
    public void getMusicNamesFilesAndReadsTheMediaStoreOrAnswersNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MusicManager manager = new MusicManager();
        // A file Uri's name is the file name up to its last dot: "a.b.mp3" gives "a.b", ".mp3"
        // gives an empty name, and "song", which has no dot, stays whole.
        Music music = manager.getMusic(context, Uri.fromFile(folder.newFile("a.b.mp3")));
        assertEquals("a.b", music.getName());
        assertEquals("", manager.getMusic(context, Uri.fromFile(folder.newFile(".mp3"))).getName());
        assertEquals("song", manager.getMusic(context, Uri.fromFile(folder.newFile("song"))).getName());
        // A file that does not exist, a non-file scheme, a null context and a null Uri each give
        // null rather than an exception.
        assertNull(manager.getMusic(context, Uri.fromFile(new File(folder.getRoot(), "missing.mp3"))));
        assertNull(manager.getMusic(context, Uri.parse("http://example.invalid/a.mp3")));
        assertNull(manager.getMusic(null, Uri.parse("file:///a.mp3")));
        assertNull(manager.getMusic(context, null));

        Host.setUp(new File("stubs/sample"));
        music = manager.getMusic(context, Uri.parse(Host.AUDIO_URI + "/1"));
        assertEquals("Evening", music.getName());
        assertTrue(music.getPath().endsWith("stubs/sample/Music/Evening.ogg"));
        // No row has id 99, so no Music comes back.
        assertNull(manager.getMusic(context, Uri.parse(Host.AUDIO_URI + "/99")));
    }
}
