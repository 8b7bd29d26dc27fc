/*
 * Mutable static settings shared across the editing screens: fit type, duration, music,
 * transition, quality, filter and selection indices. Any code can read or write them, and
 * cleanGlobalConfig puts them back to reset values.
 */
package com.zallalin.activity.utils;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Global variables.
 */
public class GlobalConfig {
    public static GlobalConstants.FIT_TYPE mFitType = GlobalConstants.FIT_TYPE.SQUARE;
    public static int mWorkingPhotoIndex = 0;

    public static float mTotalSecond = 10f;
    public static String mMusicSource;
    public static int mMusicStartMilliSecond = 0;
    public static int mTransition = 0;
    public static ArrayList<Integer> mTransitionShuffles = new ArrayList<Integer>();
    public static int mVideoQuality = 1;

    public static int mSelectIndex = 0;

    private static GPUImageFilter mFilter;

    public static GPUImageFilter getFilter() {
        return mFilter;
    }

    public static void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    /**
     * Wraps the index by the filter count, so 17 % 15 = 2 selects the first filter group.
     */
    public static GPUImageFilter getFilter(int index) {
        return GlobalConstants.EDIT_VIDEO_FILTERS[index
                % GlobalConstants.EDIT_VIDEO_FILTERS.length];
    }

    public static int getVideoSize() {
        // Quality 1 gives 320, quality 2 gives 160, and any other value gives 600.
        return mVideoQuality == 1 ? 320 : (mVideoQuality == 2 ? 160 : 600);
    }

    public static double getVideoQuality() {
        return 1.0;
    }

    /**
     * Reset global variables
     */
    public static void cleanGlobalConfig() {
        mFitType = GlobalConstants.FIT_TYPE.SQUARE;
        mWorkingPhotoIndex = 0;
        // The reset values differ from the field initializers. Duration becomes 15 s rather than
        // 10, and quality 0 makes getVideoSize return 600 rather than 320.
        mTotalSecond = 15f;
        mMusicSource = null;
        mMusicStartMilliSecond = 0;
        mTransition = 0;
        mFilter = null;
        mTransitionShuffles.clear();
        mVideoQuality = 0;
        mSelectIndex = 0;
    }

}
