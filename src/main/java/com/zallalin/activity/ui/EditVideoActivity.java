package com.zallalin.activity.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.data.Music;
import com.zallalin.activity.logic.MusicManager;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;
import com.zallalin.activity.utils.GlobalConstants.FIT_TYPE;
import com.zallalin.activity.widget.CurrentImageView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class EditVideoActivity extends BaseAppCompatActivity {

	// layout related
	private RelativeLayout mVideoLayout; // is's a square
	private LinearLayout mFrameLayout;
	private HorizontalScrollView mFrameScrollView;
	private SeekBar mFrameSeekBar;
	private CurrentImageView mCurrentPhotoView;
	private ImageView mNextPhotoView;
	private ImageView mEditPhotoView;

	private ImageView mMusicIconView;
	private TextView mMusicNameView;

	private LinearLayout mSelectMusicLayout;
	private LinearLayout mMusicStyleLayout;
	private TextView mMusicSelectedNameView;
	private TextView mMusicStartTimeView;
	private SeekBar mMusicSeekBar;
	private TextView mMusicEndTimeView;

	private ImageView mTransitionIconView;
	private TextView mTransitionNameView;
	private HorizontalScrollView mTransitionScrollView;
	private LinearLayout mTransitionLayout;

	private ImageView mPlayIconView;

	private ImageView mFilterIconView;
	private TextView mFilterNameView;
	private HorizontalScrollView mFilterScrollView;
	private LinearLayout mFilterLayout;

	private ImageView mSpeedIconView;
	private TextView mSpeedNameView;
	private LinearLayout mSpeedLayout;
	private TextView mMinSpeedView;
	private SeekBar mSpeedSeekBar;

	/**
	 * Player used only for the preview. doPlay creates it and releaseMusic releases it and sets it
	 * back to null, so null means no music is sounding.
	 */
	private MediaPlayer mMusicPlayer;
	/**
	 * Non-null exactly while the preview plays; onPlay uses this as its play/pause state, and
	 * doPause cancels the timer and clears it.
	 */
	private Timer mPlayTimer;

	private int mCurrentFrame = 0; // frame index at 30fps, follows mFrameSeekBar.getProgress()
	/**
	 * With 3.5, each photo's slot splits into 4.5 equal units: 3.5 units show the photo still and
	 * the last unit is the transition into the next photo.
	 */
	private float mRateOfTransition = 3.5f; // still frames per transition frame

	private ProgressDialog mProgressDialog;
	/**
	 * Label inside the current rendering dialog, kept here so a directory picked in
	 * DirectoryPickerActivity can update it from onActivityResult.
	 */
	private TextView mRenderingPathView;

	/**
	 * Output directory for rendered videos; a directory picked from the rendering dialog replaces
	 * it.
	 */
	private String mVideoSavePath = CommonUtils.getWorkPath();

	/**
	 * The render thread writes this and mRenderFrame before each post; the posted runnables read
	 * them on the main thread.
	 */
	private int mPhotoIndex = 0;
	private int mRenderFrame = 0;
	/**
	 * Bitmap of the frame being recorded; for transition frames the main thread sets it before
	 * opening mConditionVariable.
	 */
	private Bitmap mRenderBitmap;
	/**
	 * Starts closed. The render thread closes it before each transition post and blocks until the
	 * main-thread capture opens it, so only one capture is in flight.
	 */
	private ConditionVariable mConditionVariable = new ConditionVariable(false);

	private boolean mIsShare = false;

	/**
	 * Full path of the final video, set at the start of doInBackground and read by onPostExecute
	 * for sharing or showing.
	 */
	private String mSaveFilePath;

	/**
	 * Photo index for which the video area was last captured for effects 1 and 2; -1 forces
	 * setCurrentFrame to capture again on its next call.
	 */
	private int mCurrentFramePhotoIndex = -1;

	private OnClickListener mTransitionClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int i;
			// Every item is first drawn in its off state; child i carries tag i (set in
			// initTransitionScrollView), so i picks the matching icon.
			for (i = 0; i < mTransitionLayout.getChildCount(); i ++) {
				View view = mTransitionLayout.getChildAt(i);

				ImageView transitionIconView = (ImageView) view.findViewById(R.id.transition_icon_view);
				TextView transitionNameView = (TextView) view.findViewById(R.id.transition_name_view);

				transitionIconView.setImageResource(GlobalConstants.EDIT_VIDEO_TRANSITION_IDS[i]);
				transitionNameView.setTextColor(getResources().getColor(R.color.black_color));
			}
			// The tag is the item's position, used both as the transition number and as the index
			// into the ON icon array.
			GlobalConfig.mTransition = (Integer)v.getTag();

			ImageView transitionIconView = (ImageView) v.findViewById(R.id.transition_icon_view);
			TextView transitionNameView = (TextView) v.findViewById(R.id.transition_name_view);

			transitionIconView.setImageResource(GlobalConstants.EDIT_VIDEO_TRANSITION_ON_IDS[GlobalConfig.mTransition]);
			transitionNameView.setTextColor(getResources().getColor(R.color.primary_color));

			// Reorders the photo views for the new effect and clears the captured index so the
			// next frame recaptures.
			initTransitionStatus();
			// Transition 7 picks a random effect per photo: the list gets one entry per cached
			// photo, built again on every tap of this item.
			if (GlobalConfig.mTransition == 7) {
				GlobalConfig.mTransitionShuffles.clear();
				int size = PhotoCache.getInstance().getCachedPhotoList().size();
				for (i = 0; i < size; i ++) {
					// Math.random()*1000 lies in [0, 1000), so the remainder and the cast give 0
					// to 5; for example 0.4217 gives 421.7, remainder 1.7, entry 1.
					GlobalConfig.mTransitionShuffles.add((int) ((Math.random()*1000)%6));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view lookups and panel setup happen in initView, after the action bar is configured.
		initView();
	}
	
	private void initView() {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true); // dsiplay <- button
	    getSupportActionBar().setDisplayShowHomeEnabled(false); // display icon, default is displya icon
	    getSupportActionBar().setDisplayShowTitleEnabled(true); // display title
		getSupportActionBar().setTitle(R.string.edit_video_title);
		
		// The layout must be set before any findViewById in the init methods below.
		setContentView(R.layout.edit_video);

		// With no photos the screen closes before any init, because initVideoLayout reads photo 0
		// and initFrameScrollView divides by the photo count.
		if (PhotoCache.getInstance().getCachedPhotoList().size() < 1) {
			finish();
			return;
		}

		initVideoLayout();
		initFrameLayout();
		initMusicLayout();
		initTransitionLayout();
		initPlayLayout();
		initFilterLayout();
		initSpeedLayout();
	}

	private void initVideoLayout() {
		mVideoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoLayout.getLayoutParams();
		// Height is set to the screen width, making the video area a square that matches the
		// square output size.
		layoutParams.height = CommonUtils.getScreenWidth(this);
		mVideoLayout.setLayoutParams(layoutParams);

		mCurrentPhotoView = (CurrentImageView) findViewById(R.id.current_photo_view);
		mNextPhotoView = (ImageView) findViewById(R.id.next_photo_view);

		// ORIGINAL fit shows whole photos with letterboxing; any other fit type crops to fill the
		// square.
		if (GlobalConfig.mFitType == FIT_TYPE.ORIGINAL) {
			mCurrentPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mNextPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			mCurrentPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mNextPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// The preview always opens on the first photo.
		GlobalConfig.mWorkingPhotoIndex = 0;
		CachedPhoto cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(GlobalConfig.mWorkingPhotoIndex);
		mCurrentPhotoView.setImageBitmap(cachedPhoto.getFilteredImage(this));

		mEditPhotoView = (ImageView) findViewById(R.id.edit_photo_view);
	}

	public void onEdit(View v) {
		// Opens the editor on the photo now shown; onActivityResult handles the delete and edited
		// result codes.
		EditPhotoActivity.startActivityForResult(this, GlobalConstants.EDIT_PHOTO_CODE, GlobalConfig.mWorkingPhotoIndex);
	}

	private void initFrameLayout() {
		mFrameScrollView = (HorizontalScrollView) findViewById(R.id.frame_scroll_view);
		mFrameLayout = (LinearLayout) findViewById(R.id.frame_layout);

		mFrameSeekBar = (SeekBar) findViewById(R.id.frame_seek_bar);
		// 1000 steps cover the whole video, and the preview timer advances one step per tick.
		mFrameSeekBar.setMax(1000);
		mFrameSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is a thousandth of the total length; for example progress 250 with an 8
				// s video gives 2.0 s.
				float second = progress/1000f * GlobalConfig.mTotalSecond;
				showFrameInSecond(second, false);

				if (fromUser) {
					if (GlobalConfig.mMusicSource != null && mMusicPlayer != null) {
						try {
							// progress/1000 * mTotalSecond seconds equals progress * mTotalSecond
							// milliseconds; progress 250 of an 8 s video with music starting at
							// 5000 ms seeks to 7000 ms. Seek failures are ignored.
							mMusicPlayer.seekTo((int) (progress * GlobalConfig.mTotalSecond + GlobalConfig.mMusicStartMilliSecond));
						} catch (Exception e) {
						}
					}
				}
				if (fromUser) {
					// A user seek clears the captured index, so effects 1 and 2 capture the photo
					// again at the new position.
					mCurrentFramePhotoIndex = -1;
				}
			}
		});

		initFrameScrollView();
	}

	private void initFrameScrollView() {
		final int heightOfScreen = CommonUtils.getScreenHeight(this);
		final int widthOfScreen = CommonUtils.getScreenWidth(this);
		final int heightOfStatus = CommonUtils.getStatusBarHeight(this);
		final int heightOfActionBar = getResources().getDimensionPixelSize(R.dimen.common_56dp);
		final int heightOfToolBar = getResources().getDimensionPixelSize(R.dimen.common_75dp);
		List<CachedPhoto> cachedPhotoList = PhotoCache.getInstance().getCachedPhotoList();
		int size = cachedPhotoList.size();
		// Thumbnails fill the height left under the status bar, the action bar (56dp), the square
		// video area (screen width tall) and the toolbar (75dp).
		int height = heightOfScreen - widthOfScreen - heightOfStatus - heightOfActionBar - heightOfToolBar;
		// Up to 3 photos share the screen width; with more, each is at least as wide as it is
		// tall, so the strip scrolls. For a 1080 px screen, height 300 and 6 photos: max(180, 300)
		// gives 300 each, an 1800 px strip.
		int width = size > 3 ? Math.max((widthOfScreen / size), height) : (widthOfScreen / size);

		// Called again after edits, deletes and filter changes, so the strip is rebuilt from
		// scratch each time.
		mFrameLayout.removeAllViews();
		for (CachedPhoto photo : cachedPhotoList) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			imageView.setLayoutParams(layoutParams);
			if (GlobalConfig.mFitType == FIT_TYPE.ORIGINAL) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// When a thumbnail is wider than tall, equal side padding leaves a square content
			// area; for 540 x 300 that is 120 px on each side.
			if (width > height) {
				imageView.setPadding((width - height)/2, 0, (width - height)/2, 0);
			}
			// setCropToPadding exists only from API 16, so older devices skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				imageView.setCropToPadding(true);
			}

			imageView.setImageBitmap(photo.getFilteredImage(this));
			mFrameLayout.addView(imageView);
		}
	}

	private void initMusicLayout() {
		mMusicIconView = (ImageView) findViewById(R.id.music_icon_view);
		mMusicNameView = (TextView) findViewById(R.id.music_name_view);

		mSelectMusicLayout = (LinearLayout) findViewById(R.id.select_music_layout);

		mMusicStyleLayout = (LinearLayout) findViewById(R.id.music_style_layout);
		mMusicSelectedNameView = (TextView) findViewById(R.id.music_selected_name_view);
		mMusicStartTimeView = (TextView) findViewById(R.id.music_start_time_view);
		mMusicSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
		mMusicSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setMusic sets this bar's max to the track length in milliseconds, so the
				// progress is the music start offset in ms, shown in whole seconds.
				GlobalConfig.mMusicStartMilliSecond = progress;
				int s = GlobalConfig.mMusicStartMilliSecond/1000;
				mMusicStartTimeView.setText(s + GlobalConstants.EDIT_VIDEO_SECOND);
			}
		});
		mMusicEndTimeView = (TextView) findViewById(R.id.music_end_time_view);
	}

	public void onMusic(View v) {
		// With no track chosen the button toggles the track picker panel; with a track it toggles
		// the start-time panel instead, and the other music panel is always hidden.
		if (TextUtils.isEmpty(GlobalConfig.mMusicSource)) {
			if (mSelectMusicLayout.getVisibility() == View.VISIBLE) {
				mSelectMusicLayout.setVisibility(View.GONE);
			} else {
				mSelectMusicLayout.setVisibility(View.VISIBLE);
			}
			mMusicStyleLayout.setVisibility(View.GONE);
		} else {
			if (mMusicStyleLayout.getVisibility() == View.VISIBLE) {
				mMusicStyleLayout.setVisibility(View.GONE);
			} else {
				mMusicStyleLayout.setVisibility(View.VISIBLE);
			}
			mSelectMusicLayout.setVisibility(View.GONE);
		}

		// The music button is highlighted while either music panel is open.
		if (mSelectMusicLayout.getVisibility() == View.VISIBLE || mMusicStyleLayout.getVisibility() == View.VISIBLE) {
			setMusicIconAndNameResource(R.mipmap.edit_video_music_on, R.color.primary_color);
		} else {
			setMusicIconAndNameResource(R.mipmap.edit_video_music, R.color.black_color);
		}

		// Hiding the play panel also pauses the preview, so opening any panel stops playback.
		hideTransitionLayout();
		hidePlayLayout();
		hideFilterLayout();
		hideSpeedLayout();
	}

	private void setMusicIconAndNameResource(int iconImageResource, int nameTextColor) {
		mMusicIconView.setImageResource(iconImageResource);
		mMusicNameView.setTextColor(getResources().getColor(nameTextColor));
	}

	public void onSystemMusic(View v) {
		// The system chooser asks for an openable file of the EDIT_VIDEO_TYPE type; the result
		// arrives under EDIT_VIDEO_MUSIC_FILE_CHOOSE_CODE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(GlobalConstants.EDIT_VIDEO_TYPE);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
	    try {
	    	// If starting the chooser throws, nothing is started and the picker panel is still
	    	// hidden below.
	    	startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.edit_video_choose_a_music_file)), GlobalConstants.EDIT_VIDEO_MUSIC_FILE_CHOOSE_CODE);
	    } catch (Exception e) {
	    }

	    hideSelectMusicLayout();
	}

	private void hideSelectMusicLayout() {
		mSelectMusicLayout.setVisibility(View.GONE);
		setMusicIconAndNameResource(R.mipmap.edit_video_music, R.color.black_color);
	}

	public void onDefaultMusic(View v) {
		// Uses the same request code as the system picker, so both results go through the same
		// branch of onActivityResult.
		SelectMusicActivity.startActivityForResult(this, GlobalConstants.EDIT_VIDEO_MUSIC_FILE_CHOOSE_CODE);
		hideSelectMusicLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GlobalConstants.EDIT_PHOTO_CODE:
			// After a delete the preview restarts at photo 0; when the last photo was deleted the
			// screen closes.
			if (resultCode == GlobalConstants.EDIT_PHOTO_DELETE_RESULT_CODE) {
				int size = PhotoCache.getInstance().getCachedPhotoList().size();
				if (size > 0) {
					GlobalConfig.mWorkingPhotoIndex = 0;
					// When the bar was not already at 0, this fires the seek listener with
					// fromUser false, which redraws frame 0 without touching the music player.
					mFrameSeekBar.setProgress(0);

					resetFrameAndVideoLayout();
				} else {
					finish();
				}
			} else if (resultCode == GlobalConstants.EDIT_PHOTO_EDITED_RESULT_CODE) {
				// An edited photo only needs its thumbnails and the shown image rebuilt; position
				// and index stay.
				resetFrameAndVideoLayout();
			}
			break;
		case GlobalConstants.EDIT_VIDEO_MUSIC_FILE_CHOOSE_CODE:
			// data is null when no result intent came back, such as when the picker was cancelled;
			// the current music then stays.
			if (data != null) {
				Uri uri = data.getData();
				MusicManager musicManager = new MusicManager();
				Music music = musicManager.getMusic(this, uri);
				setMusic(music);
				// A new track always starts from its beginning.
				GlobalConfig.mMusicStartMilliSecond = 0;
				mMusicSeekBar.setProgress(0); // the bar and its label show the reset start too
			}
			break;
		case GlobalConstants.DIRECTORY_PICK_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The picker's result intent carries the chosen directory under CHOOSE_DIRECTORY;
				// the open dialog's label follows it.
				mVideoSavePath = data.getStringExtra(GlobalConstants.CHOOSE_DIRECTORY);
				if (mRenderingPathView != null) {
					mRenderingPathView.setText(mVideoSavePath);
				}
			}
			break;
		}
	}

	private void setMusic(Music music) {
		// Cleared first, so a null music, a null path or a track MediaPlayer cannot open all leave
		// no music set.
		GlobalConfig.mMusicSource = null;
		// The assignment inside the condition stores the path as the music source before the
		// player is created from it.
		if (music != null && (GlobalConfig.mMusicSource = music.getPath()) != null) {
			// MediaPlayer.create returns null when the source cannot be prepared, which falls
			// through to resetMusicInfo.
			MediaPlayer player = MediaPlayer.create(getApplicationContext(), Uri.parse(GlobalConfig.mMusicSource));
			if (player != null) {
				int duration = player.getDuration();
				// only the duration is needed from this player
				player.release();
				// The start-time bar spans the whole track in milliseconds.
				mMusicSeekBar.setMax(duration);
				int s = duration/1000;
				mMusicEndTimeView.setText(s + GlobalConstants.EDIT_VIDEO_SECOND);
				mMusicSelectedNameView.setText(getResources().getString(R.string.edit_video_music_start_time) + " " + music.getName());
				return;
			}
		}
		resetMusicInfo();
	}

	private void resetMusicInfo() {
		// A max of 0 leaves the start-time bar no range to move.
		mMusicSeekBar.setMax(0);
		mMusicEndTimeView.setText("0s");
		mMusicSelectedNameView.setText(GlobalConstants.EMPTY);
	}

	private void resetFrameAndVideoLayout() {
		// Rebuilds the thumbnail strip, then shows the working photo with the current filter.
		initFrameScrollView();
		CachedPhoto cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(GlobalConfig.mWorkingPhotoIndex);
		mCurrentPhotoView.setImageBitmap(cachedPhoto.getFilteredImage(this));
	}

	public void onAddMusic(View v) {
		// Swaps from the start-time panel to the track picker, so another track can be chosen
		// while one is set.
		mMusicStyleLayout.setVisibility(View.GONE);
		mSelectMusicLayout.setVisibility(View.VISIBLE);
	}
	
	private void hideMusicLayout() {
		// Closes both music panels and resets the music button.
		mMusicStyleLayout.setVisibility(View.GONE);

		hideSelectMusicLayout();
	}

	private void initTransitionLayout() {
		mTransitionIconView = (ImageView) findViewById(R.id.transition_icon_view);
		mTransitionNameView = (TextView) findViewById(R.id.transition_name_view);

		mTransitionScrollView = (HorizontalScrollView) findViewById(R.id.transition_scroll_view);
		mTransitionLayout = (LinearLayout) findViewById(R.id.transition_layout);
		initTransitionScrollView();
		initTransitionStatus();
	}

	private void initTransitionStatus() {
		mCurrentFramePhotoIndex = -1;
		// Applies the stacking for the effect chosen, not a shuffled one; setCurrentFrame restacks
		// per photo for transition 7.
		initVideoStatus(GlobalConfig.mTransition);
	}

	private void initVideoStatus(int transition) {
		// bringToFront puts the last-called view on top: effects 1 and 2 draw the current photo
		// over the next one, all others draw the next photo over the current, and the edit icon is
		// always on top.
		if (transition == 1 || transition == 2) {
			mNextPhotoView.bringToFront();
			mCurrentPhotoView.bringToFront();
			mEditPhotoView.bringToFront();
			mVideoLayout.invalidate();
		} else {
			mCurrentPhotoView.bringToFront();
			mNextPhotoView.bringToFront();
			mEditPhotoView.bringToFront();
			mVideoLayout.invalidate();
		}
	}

	private void initTransitionScrollView() {
		// Each effect item is a 90dp square.
		final int widthAndHeightFilter = getResources().getDimensionPixelSize(R.dimen.common_90dp);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTransitionLayout.removeAllViews();
		int size = GlobalConstants.EDIT_VIDEO_TRANSITION_NAMES.length;

		for (int i = 0; i < size; i++) {
			View view = inflater.inflate(R.layout.edit_video_transition, mTransitionLayout, false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					widthAndHeightFilter, widthAndHeightFilter);
			view.setLayoutParams(layoutParams);

			ImageView transitionIconView = (ImageView) view.findViewById(R.id.transition_icon_view);
			TextView transitionNameView = (TextView) view.findViewById(R.id.transition_name_view);

			// The saved transition is highlighted when the list is built.
			if (GlobalConfig.mTransition == i) {
				transitionIconView.setImageResource(GlobalConstants.EDIT_VIDEO_TRANSITION_ON_IDS[i]);
				transitionNameView.setTextColor(getResources().getColor(R.color.primary_color));
			} else {
				transitionIconView.setImageResource(GlobalConstants.EDIT_VIDEO_TRANSITION_IDS[i]);
				transitionNameView.setTextColor(getResources().getColor(R.color.black_color));
			}

			transitionNameView.setText(GlobalConstants.EDIT_VIDEO_TRANSITION_NAMES[i]);
			// The click listener reads this position back as the transition number.
			view.setTag(i);
			view.setOnClickListener(mTransitionClickListener);

			mTransitionLayout.addView(view);
		}
	}

	public void onTransition(View v) {
		// Toggles the effect list, then closes every other panel and pauses playback.
		if (mTransitionScrollView.getVisibility() == View.VISIBLE) {
			hideTransitionLayout();
		} else {
			showTransitionLayout();
		}

		hideMusicLayout();
		hidePlayLayout();
		hideFilterLayout();
		hideSpeedLayout();
	}

	private void hideTransitionLayout() {
		setTransitionIconAndNameResource(R.mipmap.edit_video_transition, R.color.black_color);
		mTransitionScrollView.setVisibility(View.GONE);
	}

	private void showTransitionLayout() {
		setTransitionIconAndNameResource(R.mipmap.edit_video_transition_on, R.color.primary_color);
		mTransitionScrollView.setVisibility(View.VISIBLE);
	}

	private void setTransitionIconAndNameResource(int iconImageResource, int nameColor) {
		mTransitionIconView.setImageResource(iconImageResource);
		mTransitionNameView.setTextColor(getResources().getColor(nameColor));
	}

	private void initPlayLayout() {
		mPlayIconView = (ImageView) findViewById(R.id.play_icon_view);
	}

	public void onPlay(View v) {
		// A running timer means the preview is playing, so this pauses; otherwise it starts
		// playing.
		if (mPlayTimer != null) {
			mPlayIconView.setImageResource(R.mipmap.edit_video_play);

			doPause();
		} else {
			mPlayIconView.setImageResource(R.mipmap.edit_video_pause_on);

			doPlay();
		}

		// The panels close on both play and pause.
		hideMusicLayout();
		hideTransitionLayout();
		hideFilterLayout();
		hideSpeedLayout();
	}

	private void doPause() {
		// Pausing clears the captured index, so effects 1 and 2 capture again when the frame next
		// changes.
		mCurrentFramePhotoIndex = -1;
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			// purge drops the cancelled task from the timer's queue before the timer is dropped.
			mPlayTimer.purge();
			mPlayTimer = null;
		}
		releaseMusic();
	}

	private void releaseMusic() {
        if (mMusicPlayer != null) {
            try {
            	mMusicPlayer.pause();
            	mMusicPlayer.release();
            	mMusicPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}

	private void doPlay() {
		if (GlobalConfig.mMusicSource != null) {
			try {
				// Any earlier player is released first, so only one player exists at a time.
				releaseMusic();

				mMusicPlayer = new MediaPlayer();
				mMusicPlayer.setDataSource(GlobalConfig.mMusicSource);
				mMusicPlayer.prepare();
				// Starts the music at the bar's position plus the chosen start offset, with the
				// same milliseconds mapping as the seek listener.
				mMusicPlayer.seekTo((int)(mFrameSeekBar.getProgress() * GlobalConfig.mTotalSecond + GlobalConfig.mMusicStartMilliSecond));
				mMusicPlayer.start();
			} catch (Exception e) {
				// If the track cannot be opened or started, the preview plays without sound.
				releaseMusic();
			}
		}
		mPlayTimer = new Timer();
		// 1000 ticks of mTotalSecond milliseconds last mTotalSecond seconds; a 10 s video ticks
		// every 10 ms. The period is truncated to whole milliseconds, so 2.5 s ticks every 2 ms.
		mPlayTimer.schedule(new PreviewTimerTask(), 0, (int)GlobalConfig.mTotalSecond);
	}

	private void hidePlayLayout() {
		// Every panel toggle calls this, so opening a panel stops playback and resets the play
		// icon.
		doPause();
		mPlayIconView.setImageResource(R.mipmap.edit_video_play);
	}

	private void initFilterLayout() {
		mFilterIconView = (ImageView) findViewById(R.id.filter_icon_view);
		mFilterNameView = (TextView) findViewById(R.id.filter_name_view);

		mFilterScrollView = (HorizontalScrollView) findViewById(R.id.filter_scroll_view);
		mFilterLayout = (LinearLayout) findViewById(R.id.filter_layout);
		initFilterScrollView();
	}

	private void initFilterScrollView() {
		final int widthAndHeightFilter = getResources().getDimensionPixelSize(R.dimen.common_90dp);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFilterLayout.removeAllViews();
		int size = GlobalConstants.EDIT_VIDEO_FILTERS.length;

		for (int i = 0; i < size; i++) {
			View view = inflater.inflate(R.layout.edit_video_filter, mFilterLayout, false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					widthAndHeightFilter, widthAndHeightFilter);
			view.setLayoutParams(layoutParams);

			View filterBGView = view.findViewById(R.id.filter_bg_view);
			ImageView filterIconView = (ImageView) view.findViewById(R.id.filter_icon_view);

			// Item 0 shows the plain icon and stands for no filter, so its tag is null.
			if (i == 0) {
				filterIconView.setImageResource(R.mipmap.edit_video_filter_icon);

				view.setTag(null);
				if (GlobalConfig.getFilter() == null) {
					filterBGView.setBackgroundResource(R.color.primary_color);
				}
			} else {
				GPUImageFilter filter = GlobalConfig.getFilter(i);
				// Every other item previews its filter on the same icon bitmap.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_video_filter_icon);
				filterIconView.setImageBitmap(CommonUtils.getFilteredBitmap(this, bitmap, filter));

				// The click listener reads the filter back from this tag.
				view.setTag(filter);
				if (GlobalConfig.getFilter() == filter) {
					filterBGView.setBackgroundResource(R.color.primary_color);
				}
			}

			view.setOnClickListener(mFilterClickListener);
			mFilterLayout.addView(view);
		}
	}

	OnClickListener mFilterClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null tag from item 0 sets no filter.
			GPUImageFilter filter = (GPUImageFilter)v.getTag();
			GlobalConfig.setFilter(filter);
			// The thumbnails are rebuilt so they show the new filter, then the shown photo is
			// refreshed.
			initFrameScrollView();

			CachedPhoto cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(GlobalConfig.mWorkingPhotoIndex);
			mCurrentPhotoView.setImageBitmap(cachedPhoto.getFilteredImage(EditVideoActivity.this));

			for (int i = 0; i < mFilterLayout.getChildCount(); i ++) {
				View view = mFilterLayout.getChildAt(i);
				View filterBGView = view.findViewById(R.id.filter_bg_view);

				// Resource 0 clears the highlight on every item before the tapped one is
				// highlighted.
				filterBGView.setBackgroundResource(0);
			}
			v.findViewById(R.id.filter_bg_view).setBackgroundResource(R.color.primary_color);
		}
	};

	public void onFilter(View v) {
		if (mFilterScrollView.getVisibility() == View.VISIBLE) {
			hideFilterLayout();
		} else {
			showFilterLayout();
		}

		hideMusicLayout();
		hideTransitionLayout();
		hidePlayLayout();
		hideSpeedLayout();
	}

	private void hideFilterLayout() {
		setFilterIconAndNameResource(R.mipmap.edit_video_filter, R.color.black_color);
		mFilterScrollView.setVisibility(View.GONE);
	}

	private void showFilterLayout() {
		setFilterIconAndNameResource(R.mipmap.edit_video_filter_on, R.color.primary_color);
		mFilterScrollView.setVisibility(View.VISIBLE);
	}

	private void setFilterIconAndNameResource(int iconImageResource, int nameColor) {
		mFilterIconView.setImageResource(iconImageResource);
		mFilterNameView.setTextColor(getResources().getColor(nameColor));
	}

	private void initSpeedLayout() {
		mSpeedIconView = (ImageView) findViewById(R.id.speed_icon_view);
		mSpeedNameView = (TextView) findViewById(R.id.speed_name_view);
		mSpeedLayout = (LinearLayout) findViewById(R.id.speed_layout);
		mMinSpeedView = (TextView) findViewById(R.id.min_speed_view);
		// The label shows the total video length in seconds.
		mMinSpeedView.setText(GlobalConfig.mTotalSecond + GlobalConstants.EDIT_VIDEO_SECOND);
		mSpeedSeekBar = (SeekBar) findViewById(R.id.speed_seek_bar);
		// Progress 0 to 290 covers 1.0 s to 30.0 s in 0.1 s steps.
		mSpeedSeekBar.setMax(290);
		// The inverse of the listener's mapping, so 5.0 s sets progress 40.
		mSpeedSeekBar.setProgress((int)(GlobalConfig.mTotalSecond * 10 - 10));
		mSpeedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 40 gives (40 + 10) / 10 = 5.0 s. The change is stored at once and used
				// by the next preview or render.
				GlobalConfig.mTotalSecond = (seekBar.getProgress() + 10)/10f;
				mMinSpeedView.setText(GlobalConfig.mTotalSecond + GlobalConstants.EDIT_VIDEO_SECOND);
			}
		});
	}

	public void onSpeed(View v) {
		// Toggles the speed panel, then closes every other panel and pauses playback.
		if (mSpeedLayout.getVisibility() == View.VISIBLE) {
			hideSpeedLayout();
		} else {
			showSpeedLayout();
		}

		hideMusicLayout();
		hideTransitionLayout();
		hidePlayLayout();
		hideFilterLayout();
	}

	private void hideSpeedLayout() {
		setSpeedIconAndNameResource(R.mipmap.edit_video_speed, R.color.black_color);
		mSpeedLayout.setVisibility(View.GONE);
	}

	private void showSpeedLayout() {
		setSpeedIconAndNameResource(R.mipmap.edit_video_speed_on, R.color.primary_color);
		mSpeedLayout.setVisibility(View.VISIBLE);
	}

	private void setSpeedIconAndNameResource(int iconImageResource, int nameColor) {
		mSpeedIconView.setImageResource(iconImageResource);
		mSpeedNameView.setTextColor(getResources().getColor(nameColor));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_share_and_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home acts like the back key, so it first closes any open panel.
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_share:
			doShare();
			break;
		case R.id.action_save:
			doSave();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void doShare() {
		// Decides after rendering whether to share directly or open ShareVideoActivity;
		// doSave and onPostExecute clear it.
		mIsShare = true;
		showRenderingDialog();
	}

	public void doSave() {
		mIsShare = false; // a Share whose dialog was dismissed must not share this render
		showRenderingDialog();
	}

	private void showRenderingDialog() {
		final Dialog dialog = new Dialog(this, R.style.AppDialog);  
		dialog.setContentView(R.layout.edit_video_rendering_dialog);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		int width = CommonUtils.getScreenWidth(this);
		// The dialog spans the screen width minus a fixed margin.
		params.width = width - getResources().getDimensionPixelSize(R.dimen.edit_video_rendering_dialog_margin);
		dialog.getWindow().setAttributes(params);

		Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.quality_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.edit_video_quality_spinner_items, R.layout.edit_video_quality_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(adapter);
		// Quality option 1 is preselected each time the dialog opens.
		qualitySpinner.setSelection(1);
		qualitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored globally; the renderer reads it back through
				// GlobalConfig.getVideoQuality.
				GlobalConfig.mVideoQuality = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		LinearLayout renderingPathLayout = (LinearLayout) dialog.findViewById(R.id.rendering_path_layout);
		renderingPathLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked directory comes back through onActivityResult, which updates
				// mVideoSavePath and this dialog's label.
				DirectoryPickerActivity.startActivityForResult(EditVideoActivity.this, GlobalConstants.DIRECTORY_PICK_REQUEST_CODE);
			}
		});

		mRenderingPathView = (TextView) dialog.findViewById(R.id.rendering_path_view);
		mRenderingPathView.setText(mVideoSavePath);

		LinearLayout renderingLayout = (LinearLayout) dialog.findViewById(R.id.rendering_layout);
		renderingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before rendering, which then shows its own progress dialog.
				dialog.dismiss();

				EditVideoActivity.this.renderingVideo(mVideoSavePath, GlobalConfig.mVideoQuality);
			}
		});

		dialog.show();
	}

	public void renderingVideo(final String savePath, final int quality) {
		// Playback stops first, so the timer no longer moves the views being captured.
		doPause();

		// The edit icon is hidden while frames are captured from the video area and shown again in
		// onPostExecute.
		mEditPhotoView.setVisibility(View.GONE);

		int size = PhotoCache.getInstance().getCachedPhotoList().size();
		float totalFrame = GlobalConfig.mTotalSecond * GlobalConstants.FRAME_RATE;
		float singleTotalFrame = totalFrame / (size * 2); // half of each photo's share of frames

		// cache the still frame of each photo, taken at the middle of its share
		int j = 0;
		while (j < size) {
			CachedPhoto cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(j);
			// Frame singleTotalFrame*(2j+1) is the middle of photo j's equal share. For 150 frames
			// and 3 photos, singleTotalFrame is 25 and the stills come from frames 25, 75 and 125,
			// which setCurrentFrame places in the still part of photos 0, 1 and 2.
			cachedPhoto.finalBitmap = getFrameBitmap((int)(singleTotalFrame * (j * 2 + 1)));
			j++;
		}

		// Indeterminate and not cancelable; onProgressUpdate replaces its message with the
		// percentage.
		mProgressDialog = ProgressDialog.show(this, GlobalConstants.EMPTY, GlobalConstants.EDIT_VIDEO_RENDERING_DIALOG_DEFAULT_MESSAGE, true, false);

		new AsyncTask<Void, Integer, String>() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				mEditPhotoView.setVisibility(View.VISIBLE);
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (result == null) {
					// The render failed, so there is no video to share or show.
					mIsShare = false;
					Toast.makeText(EditVideoActivity.this, R.string.edit_video_rendering_failed, Toast.LENGTH_LONG).show();
				} else if (mIsShare) {
					mIsShare = false;

					String subject = EditVideoActivity.this.getResources().getString(R.string.share_video_title);
					Uri uri = Uri.parse(GlobalConstants.FILE + mSaveFilePath);
					CommonUtils.shareVideo(EditVideoActivity.this, subject, uri);
				} else {
					ShareVideoActivity.start(EditVideoActivity.this, mSaveFilePath);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Shows the percentage between the two EDIT_VIDEO text constants.
				mProgressDialog.setMessage(GlobalConstants.EDIT_VIDEO_RENDERING + values[0] + GlobalConstants.EDIT_VIDEO_PERCENTAGE);
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(Void... params) {
				Date now = new Date();
				String nowString = String.format(GlobalConstants.EDIT_VIDEO_DATE_FORMAT,
						(now.getYear() + 1900), (now.getMonth() + 1), now.getDate(),
						now.getHours(), now.getMinutes(), now.getSeconds());
				// The file goes into savePath, with or without its trailing separator. The stamp
				// follows yyyyMMdd-HHmmss; Date's getters count years from 1900 and months from 0.
				mSaveFilePath = new File(savePath, GlobalConstants.EDIT_VIDEO_VIDEO_FLIP_NAME + nowString + GlobalConstants.EDIT_VIDEO_DOT_MP4).getPath();

				// Without music the frames go straight to the final file; with music they go to a
				// temp file, which the mux pass reads and deletes.
				String destFilePath = GlobalConfig.mMusicSource == null ? mSaveFilePath : (CommonUtils.getTempWorkPath() + GlobalConstants.EDIT_VIDEO_VIDEO_FLIP + GlobalConstants.EDIT_VIDEO_DOT_MP4);

				// Truncated to whole frames, like setCurrentFrame and the index helpers, so they
				// agree on the frame count.
				int totalFrame = (int) (GlobalConfig.mTotalSecond * GlobalConstants.FRAME_RATE);

				int lastPercent = 0;
				// A square 8-bit image with 4 channels, the size of the captured bitmaps, reused
				// as the pixel buffer for every frame.
				IplImage videoImage = IplImage.create(GlobalConfig.getVideoSize(),
						GlobalConfig.getVideoSize(), opencv_core.IPL_DEPTH_8U, 4);
				OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
				FFmpegFrameRecorder videoRecorder = new FFmpegFrameRecorder(destFilePath,
						GlobalConfig.getVideoSize(), GlobalConfig.getVideoSize());
				videoRecorder.setFrameRate(GlobalConstants.FRAME_RATE);
				videoRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
				videoRecorder.setFormat(GlobalConstants.EDIT_VIDEO_MP4);
				// Quality comes from the dialog's spinner choice through GlobalConfig.
				videoRecorder.setVideoQuality(GlobalConfig.getVideoQuality());

				try {
					videoRecorder.start();

					int index;
					int lastIndex = -1;
					for (int i = 0 ; i < totalFrame; i ++) {
						// The photo index uses equal shares of the frames, which picks the still
						// bitmap cached for that photo.
						index = getPhotoIndex(i);
						mPhotoIndex = index;
						mRenderFrame = i;

						// Transition frames need the views laid out for that exact frame, so they
						// are captured live; all other frames reuse the cached still.
						if (getTransitionFrame(i) >= 0) {
							// transition frames must be drawn on the main thread; each one waits for its
							// own capture
							mConditionVariable.close();
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									// getFrameBitmap lays out and captures the views, so it runs
									// on the main thread.
									mRenderBitmap = getFrameBitmap(mRenderFrame);
									mConditionVariable.open();
								}
							});

							mConditionVariable.block();
						} else {
							mRenderBitmap = PhotoCache.getInstance().getCachedPhotoByPosition(mPhotoIndex).finalBitmap;

							// The preview follows along once per photo change; this post is not
							// waited for.
							if (lastIndex != mPhotoIndex) {
								lastIndex = mPhotoIndex;

								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										setCurrentFrame(mRenderFrame, true);
									}
								});
							}
						}

						// A frame with no bitmap is not recorded, so the video gets one frame
						// fewer.
						if (mRenderBitmap == null) {
							continue;
						}

						mRenderBitmap.copyPixelsToBuffer(videoImage.getByteBuffer());
						// The bitmap's bytes are RGBA, as JavaCV 0.x took a 4-channel IplImage.
						videoRecorder.record(converter.convert(videoImage), avutil.AV_PIX_FMT_RGBA);

						// Percent of frames done; with music the first pass covers only 0 to 49
						// and the mux pass covers 50 to 100.
						int percent = i*100/totalFrame;
						if (GlobalConfig.mMusicSource != null) {
							percent = percent/2; // voice half of total
						}
						// Only changes are published, so at most about 100 updates reach the UI.
						if (percent != lastPercent) {
							publishProgress(percent);
							lastPercent = percent;
						}
					}

					// stop finishes the file; without music it is already the final video.
					videoRecorder.stop();
				} catch (Exception e1) {
					try {
						videoRecorder.release(); // what a failed start or record left open
					} catch (Exception e2) {
					}
					return null;
				}

				// The mux pass copies the silent video frame by frame and adds the chosen music
				// into the final file.
				if (GlobalConfig.mMusicSource != null) {
					FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(destFilePath);
					FFmpegFrameGrabber musicGrabber = new FFmpegFrameGrabber(GlobalConfig.mMusicSource);
					// The last argument gives the output two audio channels.
					FFmpegFrameRecorder audioRecorder = new FFmpegFrameRecorder(mSaveFilePath,
							GlobalConfig.getVideoSize(), GlobalConfig.getVideoSize(), 2);

					try {
						videoGrabber.start();
						musicGrabber.start();
						audioRecorder.setFrameRate(GlobalConstants.FRAME_RATE);
						audioRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
						audioRecorder.setVideoQuality(30);
						audioRecorder.setFormat(GlobalConstants.EDIT_VIDEO_MP4);

						// Audio is written at 44100 Hz.
						audioRecorder.setSampleRate(44100);
						audioRecorder.setAudioQuality(0.5);

						audioRecorder.start();

						// Grabber timestamps are in microseconds, so the millisecond start offset
						// is multiplied by 1000.
						musicGrabber.setTimestamp(GlobalConfig.mMusicStartMilliSecond * 1000);

						int index = 0;
						Frame frame;
						// Each video frame is followed by the music up to that frame's time, counted
						// from the chosen start, so the music runs alongside the whole video.
						// Non-audio frames from the music file are skipped, and once the music runs
						// out only video is written.
						while ((frame = videoGrabber.grabFrame()) != null) {
							audioRecorder.record(frame); // only for video
							// With a 5000 ms start, a music frame at 5.5 s counts as 0.5 s and is
							// written once the video has reached 0.5 s.
							while (musicGrabber.getTimestamp() - GlobalConfig.mMusicStartMilliSecond * 1000L <= videoGrabber.getTimestamp()
									&& (frame = musicGrabber.grabFrame()) != null) {
								if (frame.samples != null) { // audio
									audioRecorder.record(frame); // only for audio
								}
							}

							index++;
							// The second half of the progress: frame 75 of 150 gives 75 * 50 / 150
							// + 50 = 75.
							int percent =  index*50/totalFrame + 50;
							if (percent != lastPercent) {
								publishProgress(percent);
								lastPercent = percent;
							}
						}

						// The grabbers stop only after the recorder has written everything.
						audioRecorder.stop();
						videoGrabber.stop();
						musicGrabber.stop();
					} catch (FrameRecorder.Exception e) {
						return null;
					} catch (FrameGrabber.Exception e) {
						return null;
					} finally {
						// What a failure left open is released (after stop this does nothing), and
						// the temp video is deleted whether muxing succeeded or not.
						try {
							audioRecorder.release();
							videoGrabber.release();
							musicGrabber.release();
						} catch (Exception e) {
						}
						new File(destFilePath).delete();
					}
				}

				// Both success paths end here with the final file path.
				return mSaveFilePath;
			}
		}.execute();
	}
	
	/**
	 * Touches views, so it must run on the main thread; renderingVideo calls it before starting
	 * the task, and the render thread posts to it.
	 */
	private Bitmap getFrameBitmap(int frame) {
		// setCurrentFrame will change bitmap, view layout by imageviews which setted src bitmap
		setCurrentFrame(frame, true);

		return CommonUtils.getContentBitmap(mVideoLayout, GlobalConfig.getVideoSize(), GlobalConfig.getVideoSize());
	}

	private void showFrameInSecond(float second, boolean forceRefresh) {
		// The frame is the second times FRAME_RATE, truncated; 2.0 s at 30 fps is frame 60.
		int currentFrame = (int)(GlobalConstants.FRAME_RATE * second);
		setCurrentFrame(currentFrame, forceRefresh);
	}

	private void setCurrentFrame(int currentFrame, boolean forceRefresh) {
		// forceRefresh is true for capture calls, so an unchanged frame number still redraws, as
		// after a photo edit at frame 0.
		if (currentFrame != mCurrentFrame || forceRefresh)  { // when mCurrentFrame = 0 and reload(photo edited)
			int transition = GlobalConfig.mTransition;
			// For shuffled transitions the effect comes from the working photo index as it stood
			// before this call updates it, wrapped by the list size, and the views are restacked
			// for that effect.
			if (GlobalConfig.mTransition == 7 && GlobalConfig.mTransitionShuffles.size() > 0) {
				transition = GlobalConfig.mTransitionShuffles.get(GlobalConfig.mWorkingPhotoIndex%GlobalConfig.mTransitionShuffles.size());
				initVideoStatus(transition);
			}

			mCurrentFrame = currentFrame;

			int size = PhotoCache.getInstance().getCachedPhotoList().size();
			int totalFrame = (int) (GlobalConfig.mTotalSecond * GlobalConstants.FRAME_RATE);
			// Photos get (rate+1) units each minus one trailing transition. For 150 frames and 3
			// photos: 150 / (4.5 * 3 - 1) = 12, so each slot is 4.5 * 12 = 54 frames.
			float singleTotalFrame = totalFrame / ((mRateOfTransition + 1) * size - 1);
			// Frame 110 gives 110 / 54 = 2.03, photo 2; the min keeps the index within the list.
			int index = (int) Math.min(mCurrentFrame / ((mRateOfTransition + 1) * singleTotalFrame), size - 1);
			// Frame 50 gives a sub-frame of 50, past the still part's 3.5 * 12 = 42, so it is a
			// transition frame.
			int subFrame = (int) (mCurrentFrame % ((mRateOfTransition + 1) * singleTotalFrame));
			boolean transitioning = false;
			boolean manual = false;
			if (subFrame > mRateOfTransition * singleTotalFrame) {
				transitioning = true;
			}

			// Effects 1 and 2 need a capture of the current photo once per photo change; later
			// frames of the same photo reuse it.
			if (mCurrentFramePhotoIndex != index && (transition == 1 || transition == 2)) {
				mCurrentFramePhotoIndex = index;
				manual = true;
			}

			// The index is negative only for a negative frame, which clamps to photo 0.
			index = index < 0 ? 0 : index;
			GlobalConfig.mWorkingPhotoIndex = index;
			CachedPhoto cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(GlobalConfig.mWorkingPhotoIndex);
			mCurrentPhotoView.setImageBitmap(cachedPhoto.getFilteredImage(this));

			// The last photo has nothing to transition into, so its frames always show as stills.
			boolean transitionFrame = transitioning && GlobalConfig.mWorkingPhotoIndex < (size - 1);
			if (manual || !transitionFrame) {
				// Outside a transition, and before effects 1 and 2 capture the current photo, both
				// views go back to rest, so scale, offset, alpha or the next photo left by the last
				// effect does not leak into still frames or into that capture.
				mNextPhotoView.setX(0);
				mNextPhotoView.setY(0);
				mNextPhotoView.setScaleX(1);
				mNextPhotoView.setScaleY(1);
				mNextPhotoView.setAlpha(1.0f);
				mNextPhotoView.setImageBitmap(null);
				mNextPhotoView.setBackgroundColor(0);

				mCurrentPhotoView.setDelta(0);
				mCurrentPhotoView.setX(0);
				mCurrentPhotoView.setY(0);
				mCurrentPhotoView.setScaleX(1);
				mCurrentPhotoView.setScaleY(1);
				mCurrentPhotoView.setAlpha(1.0f);
			}

			if (manual) {
				// Runs after the views were reset above, so the capture holds the plain current
				// photo.
				getVideoLayoutDrawingCache();
			}

			if (transitionFrame) {
				// The sub-frame becomes the offset into the transition, capped at its length;
				// frame 50 gives 50 - 42 = 8.
				subFrame -= mRateOfTransition * singleTotalFrame;
				subFrame = (int) Math.min(subFrame, singleTotalFrame);

				// The slide effects move views by this width, so a view slides in from just past
				// the right edge.
				int w = mCurrentPhotoView.getWidth();

				if (transition == 1 || transition == 2) {
					// use window background
					mCurrentPhotoView.setBackgroundResource(R.color.activity_main_color);
				}

				// The next photo always fills the next view, under whatever filter is set.
				cachedPhoto = PhotoCache.getInstance().getCachedPhotoByPosition(GlobalConfig.mWorkingPhotoIndex + 1);
				mNextPhotoView.setImageBitmap(cachedPhoto.getFilteredImage(this));
				// Only the crossfade gives the next view an opaque background, so the current
				// photo does not show through letterboxed areas while it fades in.
				if (transition == 0) {
					mNextPhotoView.setBackgroundResource(R.color.activity_main_color);
				} else {
					mNextPhotoView.setBackgroundColor(0);
				}

				// The transition's progress from 0 to 1; offset 8 of 12 frames gives d = 0.667.
				float d = subFrame / singleTotalFrame;

				// TODO d is not very exactly, d revert to time will have a litter diff with 1.0
				switch (transition) {
				// Crossfade: the current photo stays, and the next one on top fades in with alpha
				// d.
				case 0:
					mCurrentPhotoView.setX(0);
					mCurrentPhotoView.setScaleX(1);
					mCurrentPhotoView.setScaleY(1);
					mCurrentPhotoView.setAlpha(1.0f);

					mNextPhotoView.setX(0);
					mNextPhotoView.setScaleX(1);
					mNextPhotoView.setScaleY(1);
					mNextPhotoView.setAlpha(d);
					break;
				case 1:
				case 2:
					// Effects 1 and 2 are drawn by CurrentImageView from the captured bitmap, the
					// effect number and d.
					mCurrentPhotoView.setTransition(transition);
					mCurrentPhotoView.setDelta(d);
					mCurrentPhotoView.invalidate();

					// From d = 0.1 on, the view's own image and background are cleared, leaving
					// the drawing to the captured bitmap.
					if (d >= 0.1f) {
						mCurrentPhotoView.setImageBitmap(null);
						mCurrentPhotoView.setBackgroundColor(0);
					}
					break;
				// The current photo shrinks to scale 1 - d while the next one slides in from the
				// right, with x going from w to 0.
				case 3:
					mCurrentPhotoView.setX(0);
					mCurrentPhotoView.setScaleX(1 - d);
					mCurrentPhotoView.setScaleY(1 - d);
					mCurrentPhotoView.setAlpha(1.0f);

					mNextPhotoView.setX(w * (1 - d));
					mNextPhotoView.setScaleX(1);
					mNextPhotoView.setScaleY(1);
					mNextPhotoView.setAlpha(1.0f);
					break;
				// The current photo shrinks and fades out while the next one grows from scale 0
				// and fades in.
				case 4:
					mCurrentPhotoView.setX(0);
					mCurrentPhotoView.setScaleX(1 - d);
					mCurrentPhotoView.setScaleY(1 - d);
					mCurrentPhotoView.setAlpha(1 - d);

					mNextPhotoView.setX(0);
					mNextPhotoView.setScaleX(d);
					mNextPhotoView.setScaleY(d);
					mNextPhotoView.setAlpha(d);
					break;
				// Push: the current photo moves left by w * d as the next one follows it in from
				// the right.
				case 5:
					mCurrentPhotoView.setX(-w * d);
					mCurrentPhotoView.setScaleX(1);
					mCurrentPhotoView.setScaleY(1);
					mCurrentPhotoView.setAlpha(1.0f);

					mNextPhotoView.setX(w * (1 - d));
					mNextPhotoView.setScaleX(1);
					mNextPhotoView.setScaleY(1);
					mNextPhotoView.setAlpha(1.0f);
					break;
				// The current photo fades out in place while the next one slides in from the
				// right.
				case 6:
					mCurrentPhotoView.setX(0);
					mCurrentPhotoView.setScaleX(1);
					mCurrentPhotoView.setScaleY(1);
					mCurrentPhotoView.setAlpha(1 - d);

					mNextPhotoView.setX(w * (1 - d));
					mNextPhotoView.setScaleX(1);
					mNextPhotoView.setScaleY(1);
					mNextPhotoView.setAlpha(1.0f);
					break;
				}
			}

			// The thumbnail strip scrolls in step with the frame bar; at progress 500 with 720 px
			// of extra strip it scrolls to 360 px.
			float scrollWidth = mFrameLayout.getWidth() - mFrameScrollView.getWidth();
			if (scrollWidth > 0) {
				mFrameScrollView.setScrollX((int) (mFrameSeekBar.getProgress() * scrollWidth / mFrameSeekBar.getMax()));
			}
		}
    }

	/**
	 * Captures the video area on the calling thread, before the same setCurrentFrame call moves
	 * on to the transition.
	 */
	private void getVideoLayoutDrawingCache() {
		try {
			mVideoLayout.buildDrawingCache();
			// The cached bitmap holds the whole video area as drawn at this moment.
			Bitmap bitmap = mVideoLayout.getDrawingCache();
			mCurrentPhotoView.setDrawBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * totalFrame / size is integer division before it becomes a float: 150 frames over 4 photos
	 * gives 37, so frames 148 and 149 fall past photo 3's share and the min keeps them on photo 3.
	 */
	private int getPhotoIndex(int currentFrame) {
		int size = PhotoCache.getInstance().getCachedPhotoList().size();
		int totalFrame = (int) (GlobalConfig.mTotalSecond * GlobalConstants.FRAME_RATE);
		float singleTotalFrame = totalFrame / size;
		return (int) Math.min(currentFrame / singleTotalFrame, size - 1);
	}

	/**
	 * Uses the same slot layout as setCurrentFrame and returns the offset into the transition, or
	 * -1 for a still frame.
	 */
	private int getTransitionFrame(int currentFrame) {
		int size = PhotoCache.getInstance().getCachedPhotoList().size();
		int totalFrame = (int) (GlobalConfig.mTotalSecond * GlobalConstants.FRAME_RATE);
		float singleTotalFrame = totalFrame / ((mRateOfTransition + 1) * size - 1);

		int subFrame = (int) (currentFrame % ((mRateOfTransition + 1) * singleTotalFrame));
		if (subFrame > mRateOfTransition * singleTotalFrame) {
			// The last photo's range ends exactly where its transition would begin, so its frames
			// never reach this branch; for 150 frames and 3 photos, frames 108 to 149 have
			// sub-frames 0 to 41.
			return (int) Math.min(subFrame - mRateOfTransition * singleTotalFrame, singleTotalFrame);
		} else {
			return -1;
		}
	}

	/**
	 * Runs on the timer's thread; each run moves the frame bar one step of 1000.
	 */
	private class PreviewTimerTask extends TimerTask {
		@Override
		public void run() {
			int progress = mFrameSeekBar.getProgress();
			progress++;
			// Setting the progress fires the bar's listener with fromUser false, which shows the
			// new frame and leaves the music player alone.
			mFrameSeekBar.setProgress(progress);
			// At the end this task ticks no more, and playback stops, rewinds to 0 and the icon is
			// reset on the UI thread, where play and seek also touch the timer and the player.
			if (progress >= mFrameSeekBar.getMax()) {
				// cancel stops this task from running again; the rest of the stop work goes to the
				// UI thread.
				cancel();
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doPause();
						// doPause has already released and cleared the player, so this branch
						// finds it null after that call.
						if (mMusicPlayer != null) {
							try {
								mMusicPlayer.pause();
								mMusicPlayer.release();
								mMusicPlayer = null;
							} catch (IllegalStateException e) {
							}
						}

						// The bar rewinds to frame 0, and the play icon shows that playback has
						// stopped.
						mFrameSeekBar.setProgress(0);
						mPlayIconView.setImageResource(R.mipmap.edit_video_play);

						mCurrentFramePhotoIndex = -1;
					}
				});
            }
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open panel; only with every panel closed does it finish the
		// screen.
		if (mSelectMusicLayout.getVisibility() == View.VISIBLE
				|| mMusicStyleLayout.getVisibility() == View.VISIBLE
				|| mTransitionScrollView.getVisibility() == View.VISIBLE
				|| mFilterScrollView.getVisibility() == View.VISIBLE
				|| mSpeedLayout.getVisibility() == View.VISIBLE) {
			hideMusicLayout();
			hideTransitionLayout();
			hideFilterLayout();
			hideSpeedLayout();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the timer and releases the music player, so neither outlives the screen.
		doPause();
	}

	/**
	 * Callers get this screen's result under their request code.
	 */
	public static void startActivityForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, EditVideoActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
}
