/*
 * Hosts the photo picker: an album list fragment, later swapped for a per-album photo grid, fills
 * the upper area, while a horizontal strip at the bottom mirrors the selections held in the
 * PhotoCache singleton. The grid fragment calls onPhotoSelected, which adds the photo to the cache
 * and to the strip; each strip item's delete button removes it from both, and the "count/max"
 * label is rewritten after every change. onResume rebuilds the strip from the cache, and doNext
 * moves on to EditMomentsActivity only when at least one photo is selected. Back from a photo grid
 * returns to the album list, while back from the album list clears global selection data and
 * closes the screen.
 */
package com.zallalin.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.soicc.hehe.Start;
import com.zallalin.activity.AdManager;
import com.zallalin.activity.BaseAppCompatActivity;
import com.zallalin.activity.R;
import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.data.Photo;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.utils.AppTool;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.utils.GlobalConstants;

import java.util.List;

/**
 * 照片选择页
 */
public class SelectPhotosActivity extends BaseAppCompatActivity
{
    /**
     * Scroll container around mGalleryLayout; onPhotoSelected scrolls it to the right end so the
     * newest thumbnail shows.
     */
    private HorizontalScrollView mGalleryScrollView;
    /**
     * Holds one inflated thumbnail view per cached photo, in the order of the cache list.
     */
    private LinearLayout mGalleryLayout;
    /**
     * Shows the cache size, then GlobalConstants.SLASH, then SELECTED_PHOTO_MAX_COUNT.
     */
    private TextView mGalleryCountView;
    private RelativeLayout mGalleryCommitLayout;

    /**
     * Built once in initView and shared by every thumbnail load: a placeholder while loading,
     * memory and disk caching, EXIF orientation honoured, RGB_565 to use half the memory of
     * ARGB_8888, and exact scaling to the view.
     */
    private DisplayImageOptions mPhotoOptions;

    /**
     * Returned by getInterstitialAd to InterstitialAdListener, which calls show on it once an ad
     * has loaded.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 展现
        Start.run(this,"video_show");

        initView();


    }

    /**
     * 初始化视图
     */
    private void initView()
    {
        // The action bar title is set before the layout is inflated, and only on API levels above
        // JELLY_BEAN.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            getSupportActionBar().setTitle(R.string.select_photos_title);
        }
        setContentView(R.layout.select_photos);

        SelectPhotosAlbumFragment selectPhotosAlbumFragment = new SelectPhotosAlbumFragment();
        // The album list is the starting fragment; onBackPressed tells it apart from the photo
        // grid by fragment tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout,selectPhotosAlbumFragment,GlobalConstants.SELECT_PHOTOS_ALBUM_FRAGMENT_TAG).commit();

        mGalleryScrollView = (HorizontalScrollView)findViewById(R.id.gallery_scroll_view);
        mGalleryLayout = (LinearLayout)findViewById(R.id.gallery_layout);

        mGalleryCommitLayout = (RelativeLayout)findViewById(R.id.gallery_commit_layout);
        // The bottom commit area is a second trigger for doNext, alongside the action bar item.
        mGalleryCommitLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doNext();
            }
        });

        mGalleryCountView = (TextView)findViewById(R.id.gallery_count_view);
        // Initial label; for example, two cached photos give "2" followed by SLASH and the
        // maximum. onResume sets it again.
        mGalleryCountView.setText(PhotoCache.getInstance().getCachedPhotoList().size() + GlobalConstants.SLASH + GlobalConstants.SELECTED_PHOTO_MAX_COUNT);

        mPhotoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.select_photos_placeholder)
                                                         .cacheInMemory(true)
                                                         .cacheOnDisk(true)
                                                         .considerExifParams(true)
                                                         .bitmapConfig(Bitmap.Config.RGB_565)
                                                         .imageScaleType(ImageScaleType.EXACTLY)
                                                         .build();
    }

    private void initAdmobInterstitialAd() {

    }

    InterstitialAd getInterstitialAd()
    {
        return mInterstitialAd;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGalleryCountView.setText(PhotoCache.getInstance().getCachedPhotoList().size() + GlobalConstants.SLASH + GlobalConstants.SELECTED_PHOTO_MAX_COUNT);

        // The strip is rebuilt from the cache on each resume so it matches whatever the cache
        // holds at that moment.
        initGalleryScrollView();


        // AdManager.isActive is a static flag shared across screens. It is set on the first resume
        // while it is false and cleared in onStop only once the app has left the foreground, so ad
        // setup runs at most once per foreground stay, not on every resume.
        if(!AdManager.isActive){
            AdManager.isActive = true;
            if(AppTool.isAppOnForeground(this)) {
                initAdmobInterstitialAd();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();


        if(!AppTool.isAppOnForeground(this)){
            AdManager.isActive = false;
        }
    }

    private void initGalleryScrollView()
    {
        // Clearing first keeps repeated resumes from stacking duplicate thumbnails; with an empty
        // cache the strip stays empty.
        mGalleryLayout.removeAllViews();
        if(PhotoCache.getInstance().getCachedPhotoList().size() > 0)
        {
            List<CachedPhoto> cachedPhotoList = PhotoCache.getInstance().getCachedPhotoList();
           for(CachedPhoto cachedPhoto : cachedPhotoList)
           {
               addCachedPhotoViewToGallery(cachedPhoto);
           }
        }
    }

    private void addCachedPhotoViewToGallery(final CachedPhoto cachedPhoto)
    {
        // Inflated with a null parent and without attaching; it is added to mGalleryLayout at the
        // end of this method.
        final View view = LayoutInflater.from(this).inflate(R.layout.select_photos_bottom_gallery_item,null,false);
        ImageView photoView = (ImageView)view.findViewById(R.id.photo_view);
        // Prefixing GlobalConstants.FILE turns the stored file path into a URI the image loader
        // accepts.
        String imageUri = GlobalConstants.FILE + cachedPhoto.getPath();
        ImageLoader.getInstance().displayImage(imageUri,photoView,mPhotoOptions);
        ImageView deleteView = (ImageView)view.findViewById(R.id.delete_view);
        // The tag carries this CachedPhoto, so the click handler removes exactly this entry from
        // the cache.
        deleteView.setTag(cachedPhoto);
        deleteView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The item view removes itself through its current parent. The cache entry is
                // removed next, so the label, which reads the cache, shows the reduced count.
                ViewGroup parent = (ViewGroup)view.getParent();
                parent.removeView(view);
                PhotoCache.getInstance().removeCachedPhoto(v.getTag());
                mGalleryCountView.setText(PhotoCache.getInstance().getCachedPhotoList().size() + GlobalConstants.SLASH + GlobalConstants.SELECTED_PHOTO_MAX_COUNT);
            }
        });
        mGalleryLayout.addView(view);
    }

    /**
     * 当前照片被选择后
     */
    public void onPhotoSelected(Photo photo)
    {
        // At the maximum the tap is ignored silently: nothing is cached or shown.
        if(PhotoCache.getInstance().getCachedPhotoList().size() < GlobalConstants.SELECTED_PHOTO_MAX_COUNT)
        {
            CachedPhoto cachedPhoto = new CachedPhoto();
            cachedPhoto.setPath(photo.getPath());
            cachedPhoto.setTakenDate(photo.getTakenDate());
            // Pre-incrementing the global counter gives each new selection a larger index than any
            // earlier one; for example, a counter at 4 gives index 5 and leaves the counter at 5.
            cachedPhoto.setSelectIndex(++GlobalConfig.mSelectIndex);
            PhotoCache.getInstance().addCachedPhoto(cachedPhoto);
            mGalleryCountView.setText(PhotoCache.getInstance().getCachedPhotoList().size() + GlobalConstants.SLASH + GlobalConstants.SELECTED_PHOTO_MAX_COUNT);
            addCachedPhotoViewToGallery(cachedPhoto);
            // The scroll waits 100 ms so the newly added thumbnail has been laid out; scrolling at
            // once would stop short of it. This Handler binds to the calling thread's looper,
            // which is the UI thread for a grid click.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mGalleryScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            },100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_next,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handle = true;
        int id = item.getItemId();
        switch (id)
        {
            // The home arrow is routed through onBackPressed, so it follows the same fragment
            // logic as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_next:
                doNext();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    @Override
    public void onBackPressed()
    {
        // The tag lookup finds the photo grid fragment only while it occupies the container,
        // because going back replaces it with the album fragment.
        if(isSelectPhotosFragmentShow())
        {
            // Restores the album list's action bar: no up arrow or home icon, with the picker
            // title shown.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.select_photos_title);
            goSelectPhotosAlbumFragment();
        }
        else
        {
            // Leaving the picker from the album list discards the global selection state before
            // finishing.
            CommonUtils.cleanGlobalDataAndConfig();
            finish();
        }
    }

    /**
     * 选择照片 Fragment 是否显示
     */
    private boolean isSelectPhotosFragmentShow()
    {
        Fragment selectPhotosFragment = getSupportFragmentManager().findFragmentByTag(GlobalConstants.SELECT_PHOTOS_FRAGMENT_TAG);
        return selectPhotosFragment != null;
    }

    /**
     * 返回到选择相片辑
     */
    private void goSelectPhotosAlbumFragment()
    {
        // A new album fragment replaces whatever is in the container; it reuses the album tag so
        // later tag lookups stay consistent.
        SelectPhotosAlbumFragment selectPhotosAlbumFragment = new SelectPhotosAlbumFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout,selectPhotosAlbumFragment,GlobalConstants.SELECT_PHOTOS_ALBUM_FRAGMENT_TAG).commit();
    }

    public void doNext()
    {
        // With an empty selection nothing happens.
        if(PhotoCache.getInstance().getCachedPhotoList().size() > 0)
        {
            EditMomentsActivity.start(this);
        }
    }

    /**
     * Launch helper with no extras; the screen reads its selection state from PhotoCache.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context,SelectPhotosActivity.class);
        context.startActivity(intent);
    }
}
