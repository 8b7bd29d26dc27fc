/*
 * Renders videos through the editor's Save and Share dialogs, then opens each output file with
 * FFmpegFrameGrabber to check its size, length, audio and pixel colours. One test chooses the
 * output folder through nested directory pickers. One points at a folder that does not exist and
 * expects a toast and no next screen. One mixes a picked music track into a smaller video. render
 * and colourAt are helpers shared by the tests.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.utils.GlobalConfig;

import host.Host;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    /** Presses Render in the dialog and waits for the screen that the render opens. */
    static Intent render(EditVideoActivity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rendering_layout).performClick();
        // The render finishes some time after the click, so the helper idles until the activity
        // has started its next screen, then takes that intent.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first frame's colour at (x, y) as 0xRRGGBB. */
    static int colourAt(FFmpegFrameGrabber grabber, int x, int y) throws Exception {
        Frame frame = grabber.grabImage();
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        // Pixels are three bytes each in blue, green, red order, so red sits at offset + 2; at (5,
        // 5) the offset is 5 × stride + 15. Each call grabs the next image, so it reads the first
        // frame only when called right after start.
        int offset = y * frame.imageStride + x * 3;
        return (pixels.get(offset + 2) & 0xff) << 16 | (pixels.get(offset + 1) & 0xff) << 8 | (pixels.get(offset) & 0xff);
    }

    @Test
    public void saveRendersTheChosenFolderAnMp4OfThePhotos() throws Exception {
        EditVideoActivity activity = EditVideoActivityTest.openVideoEditor(3);
        ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).setProgress(10);
        // Speed progress 10 gives 1 + 10 / 10 = 2 seconds.
        assertEquals(2f, GlobalConfig.mTotalSecond, 0);

        // A Share whose dialog is dismissed leaves Save opening the share screen.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        // Clicking the first list entry, the Movies folder just created, opens a nested picker on
        // it. Its choose button then passes the folder back through both pickers.
        ShadowDialog.getLatestDialog().findViewById(R.id.rendering_path_layout).performClick();
        DirectoryPickerActivity picker = (DirectoryPickerActivity) Flow.next(activity);
        ((ListView) picker.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        DirectoryPickerActivity nested = (DirectoryPickerActivity) Flow.next(picker);
        nested.findViewById(R.id.choose_view).performClick();
        Flow.returnResult(picker, nested);
        Flow.returnResult(activity, picker);
        assertEquals(folder.getAbsolutePath(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rendering_path_view)).getText().toString());

        Intent share = render(activity);
        assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
        File video = new File(share.getData().getPath());
        assertEquals(folder, video.getParentFile());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            assertEquals(320, grabber.getImageWidth());
            // getLengthInTime is in microseconds, so dividing by 1e6 gives about the 2 s set
            // above. No music was chosen, so the video has no audio channels.
            assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.1);
            assertEquals(0, grabber.getAudioChannels());
            int colour = colourAt(grabber, 5, 5);
            // High red with low blue at (5, 5) matches the first photo, which the editor test sees
            // as yellow.
            assertTrue(Integer.toHexString(colour), (colour >> 16) > 200 && (colour & 0xff) < 100);
            // Frame 41 lies inside the crossfade from the second photo (green) to the third (red).
            for (int i = 1; i < 41; i++) {
                grabber.grabImage();
            }
            colour = colourAt(grabber, 5, 5);
            // Red and green both above 60 show a mix of the two photos rather than either one
            // alone.
            assertTrue(Integer.toHexString(colour), (colour >> 16) > 60 && (colour >> 8 & 0xff) > 60);
        }
    }

    @Test
    public void aRenderThatCannotWriteItsFileSaysSoAndSharesNothing() throws Exception {
        EditVideoActivity activity = EditVideoActivityTest.openVideoEditor(2);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The folder chosen in the picker is gone by the time Render is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.rendering_path_layout).performClick();
        // The picker intent is taken off the queue here, and the test answers it directly with a
        // path that was never created.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("CHOOSE_DIRECTORY", new File(Environment.getExternalStorageDirectory(), "Gone").getPath()));
        ShadowDialog.getLatestDialog().findViewById(R.id.rendering_layout).performClick();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not render the video", ShadowToast.getTextOfLatestToast());
        // The picker intent was already taken, so null means the failed render started nothing
        // after it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareRendersWithTheMusicMuxedIn() throws Exception {
        EditVideoActivity activity = EditVideoActivityTest.openVideoEditor(2);
        ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).setProgress(20);
        activity.onMusic(null);
        activity.onSystemMusic(null);
        Host.answerAudioPicker(activity);
        ((SeekBar) activity.findViewById(R.id.music_seek_bar)).setProgress(2000);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.quality_spinner)).setSelection(2);
        // The spinner's selection reaches mVideoQuality only when its listener runs later, so the
        // test waits for it.
        Host.idleUntil(() -> GlobalConfig.mVideoQuality == 2);
        Intent chooser = render(activity);
        // Share wraps an ACTION_SEND intent in a chooser, and the video's path comes from its
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File video = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            // Quality 2 gives 160 × 160 frames here, against 320 wide in the save test.
            assertEquals(160, grabber.getImageWidth());
            assertEquals(160, grabber.getImageHeight());
            assertEquals(3.0, grabber.getLengthInFrames() / grabber.getFrameRate(), 0.1);
            assertEquals(2, grabber.getAudioChannels());
            int colour = colourAt(grabber, 5, 5);
            assertTrue(Integer.toHexString(colour), (colour >> 16) > 200 && (colour & 0xff) < 100);
            // The music, from its chosen start, lasts the whole video: its last frame starts
            // within two frames of the end.
            long lastAudio = 0;
            Frame frame;
            while ((frame = grabber.grabFrame()) != null) {
                // Frames that carry samples are audio, so only their timestamps update lastAudio.
                lastAudio = frame.samples != null ? frame.timestamp : lastAudio;
            }
            assertEquals(3.0, lastAudio / 1e6, 0.07);
        }
    }
}
