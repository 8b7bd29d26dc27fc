/*
 * Builds a real 30-frame, 16×16 H.264 MP4 in a temporary folder, opens ShareVideoActivity from the
 * intent its static start method produces, and drives it as a user would. Along the way it checks
 * the video view's height, the tap-to-play and tap-to-pause toggle with its icon, what happens
 * when playback ends, and what the share menu item sends.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zallalin.activity.R;
import com.zallalin.activity.utils.CommonUtils;

import host.Host;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tapPlaysAndPausesTheEndRewindsAndShareSendsTheVideo() throws Exception {
        Host.setUp(new File("stubs/sample"));
        File video = folder.newFile("clip.mp4");
        // Closing the recorder at the end of the try block finishes writing the MP4 before the
        // activity opens it.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 16, 16)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.start();
            for (int i = 0; i < 30; i++) {
                // Each frame is a blank three-channel 8-bit image at the recorder's 16×16 size.
                recorder.record(new Frame(16, 16, Frame.DEPTH_UBYTE, 3));
            }
        }
        android.app.Activity caller = Robolectric.setupActivity(android.app.Activity.class);
        ShareVideoActivity.start(caller, video.getPath());
        // Under Robolectric, start only records the intent, so the test takes it back and builds
        // the activity from it, with the extras exactly as start set them.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ShareVideoActivity activity = Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();

        VideoView videoView = activity.findViewById(R.id.video_view);
        ImageView icon = activity.findViewById(R.id.play_and_pause_view);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.common_margin_10dp);
        // The view is expected to be as tall as the screen width minus one 10dp margin on each
        // side.
        assertEquals(CommonUtils.getScreenWidth(activity) - 2 * margin, videoView.getHeight());

        // The same ACTION_DOWN event is dispatched on every tap, and each dispatch flips between
        // playing and paused.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        videoView.dispatchTouchEvent(tap);
        assertEquals(true, videoView.isPlaying());
        // While playing, the icon's drawable holds no bitmap; once paused, it shows one again.
        assertNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        videoView.dispatchTouchEvent(tap);
        assertEquals(false, videoView.isPlaying());
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        videoView.dispatchTouchEvent(tap);
        // Rather than playing to the end, the test fires the completion listener directly, then
        // expects position 1 and the paused icon.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(1, videoView.getCurrentPosition());
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser; the ACTION_SEND intent it carries sits inside as EXTRA_INTENT,
        // with the file's Uri as the stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(video.getPath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
