/*
 * Lets the user edit one photo taken from the shared photo cache: rotate, duplicate or delete it,
 * and lay text stickers over it with a chosen font and color. The position extra picks the cached
 * entry, and initData loads its scaled bitmap, re-adds its saved sticker views to the photo layout
 * and, after a short delay, restores its rotation and matrix. Sticker clicks, image touches, the
 * text field and the style panels all go through setActiveStickerView or
 * setInactiveAllStickerView, which keep mActiveStickerView and the toolbars in step. Done renders
 * the layout into a new origin bitmap and returns an edited result code; back only keeps the
 * matrix.
 */
package com.zallalin.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.adapters.EditPhotoFontListAdapter;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.logic.PhotoLoader;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;
import com.zallalin.activity.widget.CMYKColorPanel;
import com.zallalin.activity.widget.EditableImageView;
import com.zallalin.activity.widget.GreyColorPanel;
import com.zallalin.activity.widget.TextStickerView;

import java.util.List;

/**
 * The activity is its own listener for image touches, both color panels, the text field's editor
 * action, sticker clicks and font list clicks, so every callback below reads and changes the same
 * fields.
 */
public class EditPhotoActivity extends BaseAppCompatActivity implements
        EditableImageView.CustomImageViewEventListener, CMYKColorPanel.CMYKColorPanelEventListener,
        GreyColorPanel.GreyColorPanelEventListener, TextView.OnEditorActionListener,
        TextStickerView.TextStickerEventListener, AdapterView.OnItemClickListener {

    /**
     * Holds the photo view and every sticker view; resetOriginBitmap renders this whole layout, so
     * anything added here ends up in the saved picture.
     */
    private RelativeLayout mPhotoLayout;
    private EditableImageView mPhotoView;
    /**
     * A single text field is shared by all stickers; it is shown over the layout only while the
     * active sticker's text is being edited.
     */
    private EditText mEditText;

    private LinearLayout mToolBarLayout;
    /**
     * Visible only while a sticker is active; it opens the panel below for fonts or colors.
     */
    private RelativeLayout mTextStyleToolBarLayout;
    /**
     * Expandable panel that shows either the font list or the two color panels, never both at
     * once.
     */
    private RelativeLayout mTextStyleLayout;
    private LinearLayout mTextStyleFontLayout;
    private LinearLayout mTextStyleColorLayout;
    
    private ListView mFontListView;
    private EditPhotoFontListAdapter mFontListAdapter;

    private GreyColorPanel mTextStyleGreyColorPanel;
    private CMYKColorPanel mTextStyleCMYKColorPanel;

    /** Currently active text sticker */
    private TextStickerView mActiveStickerView;

    /**
     * Cache entry being edited; it also owns the sticker list, which outlives this activity.
     */
    private CachedPhoto mCachedPhoto;
    /**
     * Stays -1 when no valid position came in, and then rotate, duplicate, text and delete do
     * nothing.
     */
    private int mPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before initData, which fills the photo view and adds stickers to the
        // layout.
        initView();
        initData();
    }

    private void initView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_photo_title);

        setContentView(R.layout.edit_photo);
        mPhotoLayout = (RelativeLayout) findViewById(R.id.photo_layout);
        RelativeLayout.LayoutParams photoLayoutParams = (RelativeLayout.LayoutParams) mPhotoLayout
                .getLayoutParams();
        // Setting the height to the screen width makes the photo area square, e.g. a 1080 px wide
        // screen gives a 1080 px tall area.
        photoLayoutParams.height = CommonUtils.getScreenWidth(this);
        mPhotoLayout.setLayoutParams(photoLayoutParams);

        mPhotoView = (EditableImageView) findViewById(R.id.photo_view);
        mPhotoView.setListener(this);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.setOnEditorActionListener(this);

        mToolBarLayout = (LinearLayout) findViewById(R.id.tool_bar_layout);
        mTextStyleToolBarLayout = (RelativeLayout) findViewById(R.id.text_style_tool_bar_layout);
        mTextStyleLayout = (RelativeLayout) findViewById(R.id.text_style_layout);
        mTextStyleFontLayout = (LinearLayout) findViewById(R.id.text_style_font_layout);
        mTextStyleColorLayout = (LinearLayout) findViewById(R.id.text_style_color_layout);

        mFontListAdapter = new EditPhotoFontListAdapter(this);
        mFontListView = (ListView) findViewById(R.id.font_list_view);
        mFontListView.setAdapter(mFontListAdapter);
        mFontListView.setOnItemClickListener(this);

        mTextStyleGreyColorPanel = (GreyColorPanel) findViewById(R.id.text_style_grey_color_panel);
        mTextStyleGreyColorPanel.setListener(this);

        mTextStyleCMYKColorPanel = (CMYKColorPanel) findViewById(R.id.text_style_cmyk_color_panel);
        mTextStyleCMYKColorPanel.setListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            int position = intent.getIntExtra(GlobalConstants.POSITION, -1);
            if (position >= 0) {
                mPosition = position;
                mCachedPhoto = PhotoCache.getInstance()
                        .getCachedPhotoByPosition(position);

                PhotoLoader loader = new PhotoLoader();
                // The view shows a scaled bitmap read from the file path, while the zoom below
                // uses the cached origin bitmap's size.
                Bitmap bitmap = loader.getScalePhotoFromFile(mCachedPhoto
                        .getPath());
                mPhotoView.setImageBitmap(bitmap);

                List<TextStickerView> stickerList = mCachedPhoto
                        .getStickerViewList();
                // Stickers are kept as view objects in the cache, so each one is re-attached to
                // this layout and given this activity as its listener.
                for (TextStickerView stickerView : stickerList) {
                    stickerView.setListener(this);
                    mPhotoLayout.addView(stickerView);
                    if (stickerView.isActive()) {
                        setActiveStickerView(stickerView);
                    }
                }

                // Restore the photo's rotation and matrix once the view has been laid out
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only a positive stored angle is applied; 0 leaves the view at its
                        // default rotation.
                        if (mCachedPhoto.getRotation() > 0) {
                            mPhotoView.setRotation(mCachedPhoto.getRotation());
                        }
                        if (mCachedPhoto.getMatrix() != null) {
                            mPhotoView
                                    .setOriginalMatrix(mCachedPhoto.getMatrix());
                        } else if (GlobalConfig.mFitType == GlobalConstants.FIT_TYPE.ORIGINAL) {
                            // Zoom factor is the short side over the long side, e.g. 3000x2000
                            // gives 2000/3000 ≈ 0.67, and 2000x3000 gives 1.5, inverted to 0.67;
                            // the zoom is centered on the view before cutting is called.
                            float offset = (float) mCachedPhoto
                                    .getOriginBitmap().getHeight()
                                    / mCachedPhoto.getOriginBitmap()
                                            .getWidth();
                            if (offset > 1) {
                                offset = 1 / offset;
                            }
                            mPhotoView.zoomTo(offset,
                                    mPhotoView.getWidth() / 2,
                                    mPhotoView.getHeight() / 2);
                            mPhotoView.cutting();
                        }
                    }
                }, 10);
            }
        }
    }

    /**
     * Each tap adds 90 degrees modulo 360, e.g. 270 becomes 0, and stores the angle in the cache
     * so reopening the photo keeps it.
     */
    public void onRotate(View view) {
        if (mPosition >= 0) {
            float oldAngle = mPhotoView.getRotation();
            float angle = (oldAngle + 90) % 360;
            mCachedPhoto.setRotation(angle);
            mPhotoView.setRotation(angle);
        }
    }

    public void onDuplicate(View view) {
        if (mPosition >= 0) {
            int size = PhotoCache.getInstance().getCachedPhotoList().size();
            // Copies are only made while the cache holds fewer than the maximum count.
            if (size < GlobalConstants.SELECTED_PHOTO_MAX_COUNT) {
                // The copy gets the same path, date and origin bitmap, but no rotation, matrix or
                // stickers.
                CachedPhoto cachedPhoto = new CachedPhoto();
                cachedPhoto.setPath(mCachedPhoto.getPath());
                cachedPhoto.setTakenDate(mCachedPhoto.getTakenDate());
                cachedPhoto.setOriginBitmap(mCachedPhoto.getOriginBitmap());

                // The pre-increment bumps the global counter first, so the copy takes the next
                // unused index.
                cachedPhoto.setSelectIndex(++GlobalConfig.mSelectIndex);
                PhotoCache.getInstance().addCachedPhotoByPosition(mPosition,
                        cachedPhoto);
            }
        }
    }

    public void onText(View view) {
        if (mPosition >= 0) {
            addText();
        }
    }

    private void addText() {
        // The new sticker starts with empty text; it gets text only through the editor field.
        TextStickerView sticker = new TextStickerView(this, GlobalConstants.EMPTY);
        sticker.setAlpha(1);
        mPhotoLayout.addView(sticker);
        // Added to both the layout and the cached list so it survives leaving and reopening the
        // screen.
        mCachedPhoto.addStickerView(sticker);
        setActiveStickerView(sticker);
    }

    /**
     * Only one sticker can be active at a time. Activating one shows the style toolbar, collapses
     * the style panel and closes the text editor, whose text belongs to the sticker before.
     */
    void setActiveStickerView(TextStickerView sticker) {
        hideEditText();
        List<TextStickerView> stickerList = mCachedPhoto.getStickerViewList();
        // Every sticker is cleared first, which makes sure that only the given sticker ends up
        // active.
        for (TextStickerView item : stickerList) {
            item.setActive(false);
        }
        sticker.setActive(true);
        mActiveStickerView = sticker;
        mToolBarLayout.setBackgroundResource(R.drawable.tool_bar_bg);
        mTextStyleToolBarLayout.setVisibility(View.VISIBLE);
        mTextStyleLayout.setVisibility(View.GONE);
    }

    public void onDelete(View view) {
        if (mPosition >= 0) {
            // The cache entry is dropped and the layout emptied before the delete result code
            // tells the caller to refresh.
            PhotoCache.getInstance().removeCachedPhoto(mCachedPhoto);
            mPhotoLayout.removeAllViews();
            setResult(GlobalConstants.EDIT_PHOTO_DELETE_RESULT_CODE);
            finish();
        }
    }

    public void onSelectFont(View v) {
        // Opens the style panel on the font list and hides the color panels.
        mTextStyleLayout.setVisibility(View.VISIBLE);
        mTextStyleFontLayout.setVisibility(View.VISIBLE);
        mTextStyleColorLayout.setVisibility(View.GONE);
    }

    public void onSelectColor(View v) {
        // Opens the style panel on the color panels and hides the font list.
        mTextStyleLayout.setVisibility(View.VISIBLE);
        mTextStyleFontLayout.setVisibility(View.GONE);
        mTextStyleColorLayout.setVisibility(View.VISIBLE);
    }

    public void onTextDone(View v) {
        mTextStyleLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTouchCustomImageView(EditableImageView imageView,
            MotionEvent event) {
        // Any touch on the photo itself deselects all stickers and closes the text editor.
        setInactiveAllStickerView();
        hideEditText();
    }

    private void setInactiveAllStickerView() {
        List<TextStickerView> stickerList = mCachedPhoto.getStickerViewList();
        for (TextStickerView item : stickerList) {
            item.setActive(false);
        }
        mActiveStickerView = null;
        // A background color of 0 is fully transparent, undoing the toolbar drawable set when a
        // sticker is active.
        mToolBarLayout.setBackgroundColor(0);
        mTextStyleToolBarLayout.setVisibility(View.GONE);
        mTextStyleLayout.setVisibility(View.GONE);
    }

    private void hideEditText() {
        hideSoftKeyboard();
        mEditText.setVisibility(View.GONE);
    }

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so nothing is done when no view holds
        // focus.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    @Override
    public void onSelectedCMYKColor(int color) {
        // Color picks are ignored when no sticker is active; the grey panel below is handled the
        // same way.
        if (mActiveStickerView != null) {
            mActiveStickerView.setTextColor(color);
        }
    }

    @Override
    public void onSelectedGreyColor(int color) {
        if (mActiveStickerView != null) {
            mActiveStickerView.setTextColor(color);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        boolean handled = false;
        // Only the Done action is consumed; other actions return false and keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String addText = mEditText.getText().toString();
            if (mActiveStickerView != null) {
                // Committing empty text deletes the sticker from both the layout and the cache
                // instead of keeping a blank one.
                if (addText.length() == 0) {
                    mPhotoLayout.removeView(mActiveStickerView);
                    mCachedPhoto.removeStickerView(mActiveStickerView);
                } else {
                    mActiveStickerView.setText(addText);
                }
            }
            hideEditText();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClickTextSticker(TextStickerView sticker) {
        // The first click on a sticker only activates it; a click on the already active sticker
        // opens the editor.
        if (sticker.isActive()) {
            if (mActiveStickerView != null) {
                mEditText.setVisibility(View.VISIBLE);
                mEditText.bringToFront();
                mEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(EditPhotoActivity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText,
                        InputMethodManager.SHOW_IMPLICIT);

                // The field is preloaded with the sticker's current text, and the style toolbar is
                // hidden while typing.
                mEditText.setText(sticker.text);
                mToolBarLayout.setBackgroundColor(0);
                mTextStyleToolBarLayout.setVisibility(View.GONE);
                mTextStyleLayout.setVisibility(View.GONE);
            }
        } else {
            setActiveStickerView(sticker);
        }
    }
    
    @Override
    public void onDoubleClickTextSticker(TextStickerView sticker) {
    }

    @Override
    public void onClickCloseTextSticker(TextStickerView sticker) {
        // Closing a sticker removes it from both layout and cache and clears the active reference.
        mPhotoLayout.removeView(sticker);
        mCachedPhoto.removeStickerView(sticker);
        mActiveStickerView = null;
        hideEditText();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (mActiveStickerView != null) {
            // The font adapter's items are Typeface objects, applied straight to the active
            // sticker.
            Typeface typeface = (Typeface) mFontListAdapter.getItem(position);
            mActiveStickerView.setTextTypeface(typeface);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow takes the same path as the back key, so the matrix is kept there too.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_done:
                onDone();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // Result 0 tells the caller nothing was finished; the view's matrix is still saved so
        // reopening restores the zoom and pan.
        setResult(0);
        mCachedPhoto.setMatrix(mPhotoView.getImageMatrix());
        // Detaching the stickers lets the cached views be added to a later screen's layout.
        mPhotoLayout.removeAllViews();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The cached stickers outlive this screen; a rotation re-adds them to the new one's layout.
        mPhotoLayout.removeAllViews();
        super.onDestroy();
    }

    public void onDone() {
        // Done has two roles: while the text field is open it commits the text like the editor's
        // Done action; otherwise it saves the photo and finishes.
        if (mEditText.getVisibility() == View.VISIBLE) {
            String addText = mEditText.getText().toString();
            if (addText.length() == 0) {
                mPhotoLayout.removeView(mActiveStickerView);
                mCachedPhoto.removeStickerView(mActiveStickerView);
            } else {
                mActiveStickerView.setText(addText);
                // After a non-empty commit the style toolbar comes back for the still active
                // sticker.
                mToolBarLayout.setBackgroundResource(R.drawable.tool_bar_bg);
                mTextStyleToolBarLayout.setVisibility(View.VISIBLE);
                mTextStyleLayout.setVisibility(View.GONE);
            }
            hideEditText();
        } else {
            // Matrix is saved and the layout rendered before removeAllViews, which would leave
            // nothing to render.
            mCachedPhoto.setMatrix(mPhotoView.getImageMatrix());
            resetOriginBitmap();
            mPhotoLayout.removeAllViews();
            setResult(GlobalConstants.EDIT_PHOTO_EDITED_RESULT_CODE);
            finish();
        }
    }

    private void resetOriginBitmap() {
        List<TextStickerView> stickerList = mCachedPhoto.getStickerViewList();
        for (TextStickerView stickerView : stickerList) {
            // Stickers are deactivated before rendering, and ones with null or empty text are
            // taken off the layout so they are not drawn; they stay in the cached list.
            stickerView.setActive(false);
            String addText = stickerView.text;
             if (addText == null || addText.length() == 0) {
             mPhotoLayout.removeView(stickerView);
             }
        }

        // Renders the photo layout with its stickers at the video width and height and stores it
        // as the entry's new origin bitmap.
        Bitmap bitmap = CommonUtils.getBitmapFromView(mPhotoLayout, GlobalConstants.VIDEO_WIDTH, GlobalConstants.VIDEO_HEIGHT);
        mCachedPhoto.setOriginBitmap(bitmap);
    }

    /**
     * Start edit photo activity, using start activity for result model.
     */
    public static void startActivityForResult(Activity activity,
            int requestCode, int position) {
        // The position extra is what initData reads to find the cached photo.
        Intent intent = new Intent(activity, EditPhotoActivity.class);
        intent.putExtra(GlobalConstants.POSITION, position);
        activity.startActivityForResult(intent, requestCode);
    }
}
