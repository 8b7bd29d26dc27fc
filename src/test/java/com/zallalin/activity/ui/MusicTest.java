/*
 * Covers music for the video editor. First a bundled track is chosen from the list screen, with
 * preview play and stop on each row. Then a track comes from the system audio picker, and the
 * start-offset seek bar and playback from that offset are checked. Every MediaPlayer created is
 * recorded, so the test can reach the players the screens make and check their state.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;
import com.zallalin.activity.data.Music;
import com.zallalin.activity.utils.GlobalConfig;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test
    public void bundledTrackThenSystemPickerTrackPlayFromTheOffset() throws Exception {
        EditVideoActivity activity = EditVideoActivityTest.openVideoEditor(2);
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Players are recorded in creation order, so the last entry is the one made by the most
        // recent click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        activity.onMusic(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_music_layout).getVisibility());
        activity.onDefaultMusic(null);
        SelectMusicActivity music = (SelectMusicActivity) Flow.next(activity);
        ListView list = music.findViewById(R.id.list_view);
        // The list fills after a background load, so the test waits until all three bundled tracks
        // are shown.
        Host.idleUntil(() -> list.getChildCount() == 3);
        String name = ((TextView) list.getChildAt(1).findViewById(R.id.name_view)).getText().toString();
        // The name is read back and only matched against the three bundled names, so the test does
        // not depend on row order.
        assertTrue(name, name.matches("Breeze|Pulse|Sunrise"));

        // Play shows the preview's progress in its row; play again stops it.
        list.getChildAt(1).findViewById(R.id.play_view).performClick();
        MediaPlayer preview = players.get(players.size() - 1);
        assertTrue(preview.isPlaying());
        Host.idleUntil(() -> ((ProgressBar) list.getChildAt(1).findViewById(R.id.progress_view)).getProgress() > 0);
        list.getChildAt(1).findViewById(R.id.play_view).performClick();
        // Checked on the shadow, which tracks whether the simulated player is actually running.
        assertFalse(shadowOf(preview).isReallyPlaying());

        // A track whose file can't be read plays nothing and shows no progress.
        new FileOutputStream(((Music) list.getItemAtPosition(2)).getPath()).close();
        list.getChildAt(2).findViewById(R.id.play_view).performClick();
        Host.idleFor(100);
        assertEquals(0, ((ProgressBar) list.getChildAt(2).findViewById(R.id.progress_view)).getProgress());

        // Choosing row 1 returns that track. Its name shows up in the source path and the label,
        // and the end time reads 6s.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Flow.returnResult(activity, music);
        assertTrue(GlobalConfig.mMusicSource.endsWith("/" + name + ".ogg"));
        assertEquals("Start time of " + name, ((TextView) activity.findViewById(R.id.music_selected_name_view)).getText().toString());
        assertEquals("6s", ((TextView) activity.findViewById(R.id.music_end_time_view)).getText().toString());

        // The system picker answers with a media store content Uri; a new track starts from 0.
        SeekBar start = activity.findViewById(R.id.music_seek_bar);
        // The 2500 offset belongs to the old track and must not carry over. Picking the new track
        // resets the seek bar, the label and mMusicStartMilliSecond to 0.
        start.setProgress(2500);
        activity.onMusic(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_style_layout).getVisibility());
        activity.onAddMusic(null);
        activity.onSystemMusic(null);
        Host.answerAudioPicker(activity);
        assertTrue(GlobalConfig.mMusicSource.endsWith("/Music/Evening.ogg"));
        assertEquals("8s", ((TextView) activity.findViewById(R.id.music_end_time_view)).getText().toString());
        assertEquals(0, start.getProgress());
        assertEquals("0s", ((TextView) activity.findViewById(R.id.music_start_time_view)).getText().toString());
        assertEquals(0, GlobalConfig.mMusicStartMilliSecond);

        start.setProgress(3000);
        assertEquals("3s", ((TextView) activity.findViewById(R.id.music_start_time_view)).getText().toString());
        activity.onPlay(null);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        Host.idleFor(20);
        // After 20 ms of playback the position is about the 3000 ms offset, within 100 ms.
        assertEquals(3000, player.getCurrentPosition(), 100);
        activity.onPlay(null);
    }
}
