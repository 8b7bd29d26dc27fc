/*
 * Plays back one local video passed as the intent's data URI and offers a share action for it.
 * start builds that URI from a file path, and initData loads it and seeks to 1 ms so a frame shows
 * before playback. Touching the video toggles play and pause, with the overlay icon showing play
 * whenever playback is stopped; reaching the end or pausing the activity returns to that state.
 * Every playback handler does nothing when the intent carried no URI.
 */
package com.zallalin.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConstants;

/**
 * 视频分享页
 */
public class ShareVideoActivity extends BaseAppCompatActivity implements MediaPlayer.OnCompletionListener,View.OnTouchListener
{
    private VideoView mVideoView;
    private ImageView mPlayAndPauseView;

    /**
     * Null when the intent had no data; each handler checks it before touching the player.
     */
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    /**
     * 初始化视图
     */
    private void initView()
    {
        // The up arrow shown here is handled as finish in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.share_video_title);
        setContentView(R.layout.share_video);

        mVideoView = (VideoView)findViewById(R.id.video_view);
        RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
        int screenWidth = CommonUtils.getScreenWidth(this);
        int screenPadding = getResources().getDimensionPixelSize(R.dimen.common_margin_10dp);
        // The height is the screen width minus twice the 10dp margin in pixels; for example, a
        // 1080 px width with a 30 px margin gives 1020 px.
        videoViewParams.height = screenWidth - screenPadding * 2;
        mVideoView.setLayoutParams(videoViewParams);
        mVideoView.setOnTouchListener(this);
        mVideoView.setOnCompletionListener(this);

        mPlayAndPauseView = (ImageView)findViewById(R.id.play_and_pause_view);
        // Starts with the play icon, since nothing plays until the first touch.
        mPlayAndPauseView.setImageResource(R.mipmap.share_video_play);
    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            mUri = intent.getData();
            if(mUri != null)
            {
                mVideoView.setVideoURI(mUri);
                // Seeking to 1 ms makes the view render the opening frame instead of staying
                // blank.
                mVideoView.seekTo(1);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(mUri != null)
        {
            // Playback stops when the screen is left, and the icon is reset so it is correct on
            // return.
            mVideoView.pause();
            mPlayAndPauseView.setImageResource(R.mipmap.share_video_play);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(mUri != null)
        {
            // Rewinds to the opening frame and shows the play icon again, ready for the next
            // touch.
            mVideoView.seekTo(1);
            mPlayAndPauseView.setImageResource(R.mipmap.share_video_play);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(mUri != null)
        {
            if(mVideoView.isPlaying())
            {
                mVideoView.pause();
                mPlayAndPauseView.setImageResource(R.mipmap.share_video_play);
            }
            else
            {
                mVideoView.start();
                // Clearing the image hides the overlay while the video plays.
                mPlayAndPauseView.setImageBitmap(null);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_share,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handle = true;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                doShare();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    private void doShare()
    {
        // The share caption reuses the screen's title string, and the URI passed is the one being
        // played.
        CommonUtils.shareVideo(this,getResources().getString(R.string.share_video_title),mUri);
    }

    public static void start(Context context,String path)
    {
        Intent intent = new Intent(context,ShareVideoActivity.class);
        // path must be a plain file path; FILE is prefixed to form the URI that initData reads
        // back with getData.
        intent.setData(Uri.parse(GlobalConstants.FILE + path));
        context.startActivity(intent);
    }
}
