/*
 * Static helpers for the photo-to-video editor: screen metrics read from the WindowManager and
 * cached in static fields, dp-to-pixel conversion, GPUImage filtering, drawing a view into a
 * scaled bitmap, preparing output folders and opening a video share chooser. The grid-item, width
 * and height getters all go through getScreenSize, so every later call gets the display size seen
 * on the first call, and nothing here resets these caches. cleanGlobalDataAndConfig empties
 * PhotoCache and resets GlobalConfig.
 */
package com.zallalin.activity.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import com.zallalin.activity.logic.PhotoCache;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Utils for common functions such as calculation screen size.
 *
 */
public class CommonUtils {
    /**
     * Cached results, where 0 or null means not yet computed; they live for the whole process.
     */
    private static int mGridItemHeight = 0;
    private static Point mScreenSize;
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;
    private static int mStatusBarHeight;

    /**
     * Get photo item's height
     *
     * @param context
     * @return
     */
    public static int getGridItemHeight(Context context) {
        // Computed once. For example, at 1080 px wide and density 3 the result is 1080 / 3 columns
        // - 18 px (6 dp) = 342. A result of 0 or less is not kept, so it is recomputed on the next
        // call.
        if (mGridItemHeight <= 0) {
            Point screenSize = getScreenSize(context);
            mGridItemHeight = screenSize.x / GlobalConstants.GRID_COLUMN_COUNT - dp2px(context, 6);
        }
        return mGridItemHeight;
    }

    /**
     * Get current device screen size
     *
     * @param context
     * @return
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm;
        // The Point is filled on the first call, and the same instance is returned afterwards, so
        // a caller that changes it changes what every later caller sees.
        if (mScreenSize == null) {
            mScreenSize = new Point();
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(mScreenSize);
        }
        return mScreenSize;
    }

    /**
     * Convert dip to pixel.
     *
     * @param context
     * @param dp
     * @return
     */
    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 6 dp at
        // density 2.625 gives 15.75 + 0.5 = 16.25, so 16 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Release memory
     */
    public static void cleanGlobalDataAndConfig() {
        // Empties the photo cache first, then resets the shared settings, including the selected
        // filter.
        PhotoCache.getInstance().removeAllCachedPhoto();
        GlobalConfig.cleanGlobalConfig();
    }

    /**
     * Create a filtered bitmap
     *
     * @param context
     * @param inputBitmap
     * @param filter
     * @return
     */
    public static Bitmap getFilteredBitmap(Context context, Bitmap inputBitmap,
            GPUImageFilter filter) {
        // A null filter, as at index 0 of GlobalConstants.EDIT_VIDEO_FILTERS, means no effect, so
        // the input bitmap itself is returned.
        if (filter == null) {
            return inputBitmap;
        }
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(filter);
        return gpuImage.getBitmapWithFilterApplied(inputBitmap);
    }

    /**
     * Get screen width
     *
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        if (mScreenWidth <= 0) {
            Point screenSize = getScreenSize(context);
            mScreenWidth = screenSize.x;
        }
        return mScreenWidth;
    }

    /**
     * Get screen height
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        if (mScreenHeight <= 0) {
            Point screenSize = getScreenSize(context);
            mScreenHeight = screenSize.y;
        }
        return mScreenHeight;
    }

    /**
     * Get the height of the status bar.
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        // 0 means unknown. If the lookup below fails, the field stays 0 and the next call tries
        // again.
        if (mStatusBarHeight == 0) {
            Class<?> c;
            Object obj;
            Field field;
            int x;
            try {
                // Reads the status bar dimension id by reflection from the platform's internal
                // resource class, then turns that id into pixels with getDimensionPixelSize. Any
                // failure is caught and only printed.
                c = Class.forName(GlobalConstants.COM_ANDROID_INTERNAL_R_DIMEN);
                obj = c.newInstance();
                field = c.getField(GlobalConstants.STATUS_BAR_HEIGHT);
                x = (Integer) field.get(obj);
                mStatusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return mStatusBarHeight;
    }

    /**
     * Create a bitmap from the specific view.
     *
     * @param view
     * @param width
     * @param height
     * @return
     */
    public static Bitmap getBitmapFromView(View view, int width, int height) {
        view.invalidate();
        // The scale factors map the view's laid-out size onto the requested bitmap size. For
        // example, a 1080x1080 view drawn into 600x600 gives 0.556 on both axes, and differing
        // aspect ratios stretch the drawing.
        float scaleWidth = width * 1.0f / view.getWidth();
        float scaleHeight = height * 1.0f / view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scaleWidth, scaleHeight);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Same steps as getBitmapFromView: it scales the view's current size to width by height and
     * draws the view into a new ARGB_8888 bitmap.
     */
    public static Bitmap getContentBitmap(View view, int width, int height) {
        view.invalidate();
        float scaleWidth = width * 1.0f / view.getWidth();
        float scaleHeight = height * 1.0f / view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scaleWidth, scaleHeight);
        view.draw(canvas);
        return bitmap;
    }

    public static String getWorkPath() {
        String workPath;
        // With external storage mounted, the folder is VIDEO_FLIP_PATH under the storage root;
        // otherwise the fixed VIDEO_FLIP_DATA_PATH is used. A missing folder, parents included, is
        // created before the path string is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            workPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + GlobalConstants.VIDEO_FLIP_PATH;
        } else {
            workPath = GlobalConstants.VIDEO_FLIP_DATA_PATH;
        }

        File file = new File(workPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        return workPath;
    }

    public static String getTempWorkPath() {
        String workPath;
        // Uses the same storage choice and folder creation as getWorkPath, with the temp-folder
        // constants.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            workPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + GlobalConstants.VIDEO_FLIP_TMP_PATH;
        } else {
            workPath = GlobalConstants.VIDEO_FLIP_DATA_TMP_PATH;
        }

        File file = new File(workPath);

        if (!file.exists()) {
            file.mkdirs();
        }

        return workPath;
    }

    public static void shareVideo(Context context, String title, Uri videoPath) {
        // The chooser lists apps that accept SHARE_VIDEO_MIME_TYPE, with the uri passed as
        // EXTRA_STREAM and title shown as the chooser's heading.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(GlobalConstants.SHARE_VIDEO_MIME_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, videoPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, title));
    }

}
