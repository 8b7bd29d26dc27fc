/*
 * Shows the music list from MusicManager, lets the user preview tracks, and returns the picked
 * track as a file URI. onPlayClick starts, stops or switches previews through startPlayMusic and
 * stopPlayMusic, which own the MediaPlayer and a one-second Timer. The timer task only posts a
 * message; MusicHandler then reads the player position and updates the playing item's progress.
 * Tapping an item stops playback and finishes with RESULT_OK.
 */
package com.zallalin.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.adapters.SelectMusicListAdapter;
import com.zallalin.activity.data.Music;
import com.zallalin.activity.logic.MusicManager;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectMusicActivity extends BaseAppCompatActivity implements SelectMusicListAdapter.PlayClickCallback {

    private SelectMusicListAdapter mListAdapter;
    private ListView mListView;

    private MediaPlayer mMusicPlayer;
    /**
     * Non-null only while a track plays; cleared together with the player in stopPlayMusic.
     */
    private Timer mMusicTimer;
    /**
     * Stays -1 until a play button has been pressed, so the first press always counts as a new
     * item.
     */
    private int mCurrentPlayMusicPosition = -1;
    private Music mCurrentPlayMusic;
    /**
     * Made in a field initializer, so the handler is bound to the thread that builds the activity
     * and its messages run there.
     */
    private Handler mMusicHandler = new MusicHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.select_music_title);

        setContentView(R.layout.select_music);
        mListAdapter = new SelectMusicListAdapter(this);
        mListAdapter.setPlayClickCallback(this);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new OnMusicItemClickListener());
    }

    private void initData() {
        MusicManager musicManager = new MusicManager();
        musicManager.getMusicList(getApplicationContext(), new MusicManager.GetMusicListCallback() {
            @Override
            public void onFinish(final List<Music> musicList) {
                // The callback may come from a worker thread, so the adapter is updated on the UI
                // thread, and not at all once the activity is finishing.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListAdapter.setMusicList(musicList);
                            mListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPlayClick(View v) {
        // The adapter tags each play button with its row position as an Integer.
        int position = (Integer) v.getTag();
        if (mCurrentPlayMusic != null) {
            // The previous track's progress is reset first, so only the new one shows a bar.
            mCurrentPlayMusic.setProgress(0);
        }
        mCurrentPlayMusic = mListAdapter.getItem(position);
        if (mCurrentPlayMusic != null) {
            mCurrentPlayMusic.setProgress(0);
            if (position == mCurrentPlayMusicPosition) {
                // Click "Play" button on the same music item: stop the
                // playing music, or start it again if it is stopped.
                if (mMusicPlayer != null) {
                    stopPlayMusic();
                    mListAdapter.notifyDataSetChanged();
                } else {
                    startPlayMusic(mCurrentPlayMusic);
                }
            } else {
                // Click "Play" button on another music item, means
                // stop current playing music and start another music.
                stopPlayMusic();
                startPlayMusic(mCurrentPlayMusic);
            }
            // Remembered even after a stop, so the next press on the same row starts it again.
            mCurrentPlayMusicPosition = position;
        }
    }

    private class OnMusicItemClickListener implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking a music item stops the playing music and returns
            // the selected music as the result.
            stopPlayMusic();
            Music music = mListAdapter.getItem(position);
            if (music != null) {
                String path = music.getPath();
                // The file prefix constant turns the plain path into a URI string for the result
                // intent.
                String mediaPath = GlobalConstants.FILE + path;
                Intent intent = new Intent();
                intent.setData(Uri.parse(mediaPath));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Can be called at any time: each part is only torn down when present, and both fields end up
     * null.
     */
    public void stopPlayMusic() {
        if (mMusicTimer != null) {
            mMusicTimer.cancel();
            mMusicTimer.purge();
            mMusicTimer = null;
        }
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }
    }

    public void startPlayMusic(Music music) {
        try {
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setDataSource(music.getPath());
            // prepare runs synchronously, so the track is opened on the calling thread before
            // start.
            mMusicPlayer.prepare();
            mMusicPlayer.start();
        } catch (Exception e) {
            // A track that can't be opened or prepared is let go, with no timer; a tap tries again.
            mMusicPlayer.release();
            mMusicPlayer = null;
            return;
        }
        // The timer starts with no delay and ticks every 1000 ms until stopPlayMusic cancels it.
        mMusicTimer = new Timer();
        mMusicTimer.schedule(new MusicTimerTask(), 0, 1000);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        
    }
    
    @Override
    protected void onDestroy() {
        // Stops the preview when the screen goes away so the player does not outlive it.
        super.onDestroy();
        stopPlayMusic();
    }

    private class MusicTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer's thread, so it only signals the handler and leaves all player
            // reads to it.
            if (mMusicPlayer != null) {
                mMusicHandler.sendEmptyMessage(0);
            }
        }
    }

    private class MusicHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (mMusicPlayer != null) {
                float currentPosition = mMusicPlayer.getCurrentPosition();
                float duration = mMusicPlayer.getDuration();
                // Progress is a truncated percentage, e.g. 45,000 ms of 180,000 ms gives 25.
                int progress = (int) (currentPosition / duration * 100);
                if (progress == 0) {
                    // A playing track never shows 0, since 0 is the value used for a stopped item.
                    progress = 1;
                }
                // Above 95 percent counts as finished: e.g. 173,000 of 180,000 ms gives 96, which
                // stops playback and resets the bar.
                if (progress > 95) {
                    stopPlayMusic();
                    progress = 0;
                }
                mCurrentPlayMusic.setProgress(progress);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Start select music activity, using start activity for result model.
     */
    public static void startActivityForResult(Activity activity,
            int requestCode) {
        Intent intent = new Intent(activity, SelectMusicActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

}
