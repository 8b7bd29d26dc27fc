/*
 * Shared constants for the photo picker, the video editor and file handling: request and result
 * codes, intent-extra keys, SQL fragments for media queries, folder paths, video output settings,
 * and tables of transitions and GPUImage filters. The three transition arrays are parallel and
 * indexed the same way. EDIT_VIDEO_FILTERS is read through GlobalConfig.getFilter(int), which
 * wraps the index.
 */
package com.zallalin.activity.utils;

import com.zallalin.activity.R;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

public class GlobalConstants {
	/* =============================Common============================= */
	public final static int SELECTED_PHOTO_MAX_COUNT = 10;
	public final static int GRID_COLUMN_COUNT = 3;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes.
	 */
	public static final int DISK_CACHE_SIZE = 1024 * 1024 * 50;
	public final static int DIRECTORY_PICK_REQUEST_CODE = 1000;
	public static final String SELECT_PHOTOS_FRAGMENT_TAG = "SELECT_PHOTOS_FRAGMENT_TAG";
	public static final String SELECT_PHOTOS_ALBUM_FRAGMENT_TAG = "SELECT_PHOTOS_ALBUM_FRAGMENT_TAG";
	/**
	 * Used as a query selection inside the parentheses that SQLiteQueryBuilder wraps around it,
	 * 0==0 always holds and ) closes the selection. GROUP BY ( then opens a clause that the
	 * wrapper's own closing parenthesis ends, so text appended after this becomes the grouping
	 * column.
	 */
	public static final String ALBUM_SELECTION = "0==0) GROUP BY (";
	/**
	 * Paired with ALBUM_SELECTION, this counts the rows in each group and names that column with
	 * the same text as COUNT.
	 */
	public static final String PHOTO_COUNT_PROJECTION = "COUNT(1) AS count";
	/**
	 * Fragments for selections such as column = 'value' and other >= 0. PHOTO_SELECTION_EQUAL
	 * opens the quoted value, and this one closes it before adding the and.
	 */
	public static final String PHOTO_SELECTION_AND = "' and ";
	public static final String PHOTO_SELECTION_GE_ZERO = " >= 0";
	public static final String PHOTO_SELECTION_EQUAL = " = '";
	public static final String COUNT = "count";
	public static final String DESC = " DESC";
	public static final String FILE = "file://";
	public static final String EMPTY = "";
	public static final String CHOOSE = "Choose ";
	public static final String SLASH = " / ";
	public static final String LEFT_BRACKETS = " ( ";
	public static final String RIGHT_BRACKETS = " ) ";
	public static final String LABEL = "Label";
	public static final String ITEM = "Item";
	public static final String PATH = "Path: ";
	public static final String DOT = ".";
	/**
	 * The class and field names that CommonUtils.getStatusBarHeight reads by reflection.
	 */
	public static final String COM_ANDROID_INTERNAL_R_DIMEN = "com.android.internal.R$dimen";
	public static final String STATUS_BAR_HEIGHT = "status_bar_height";
	public static final String SYSTEM_FONT = "/system/font";
	public static final String SYSTEM_FONTS = "/system/fonts";
	public static final String DATA_FONTS = "/data/fonts";
	public static final String ONLY_DIRECTORY = "ONLY_DIRECTORY";
	public static final String SHOW_HIDDEN_DIRECTORY = "SHOW_HIDDEN_DIRECTORY";
	public static final String CHOOSE_DIRECTORY = "CHOOSE_DIRECTORY";
	public static final String START_DIRECTORY = "START_DIRECTORY";
	public static final String POSITION = "POSITION";
	public static final String SINGLE_QUOTES = "'";
	public static final int EDIT_PHOTO_CODE = 100;
	public static final int EDIT_PHOTO_DELETE_RESULT_CODE = 200;
	public static final int EDIT_PHOTO_EDITED_RESULT_CODE = 300;
	public static final int EDIT_VIDEO_CODE = 500;
	public static final String EDIT_VIDEO_VIDEO_FLIP = "VideoShow";
	public static final String EDIT_VIDEO_VIDEO_FLIP_NAME = EDIT_VIDEO_VIDEO_FLIP + "-";
	/**
	 * Six integer fields: the first unpadded, the next two zero-padded to two digits, then a dash
	 * and three more padded fields, so 7 formats as 07.
	 */
	public static final String EDIT_VIDEO_DATE_FORMAT = "%d%02d%02d-%02d%02d%02d";
	public static final int EDIT_VIDEO_MUSIC_FILE_CHOOSE_CODE = 400;
	public static final String EDIT_VIDEO_RENDERING = "Rendering ";
	public static final String EDIT_VIDEO_PERCENTAGE = "% ...";
	/**
	 * Evaluates to Rendering 0% ..., built from the two pieces above.
	 */
	public static final String EDIT_VIDEO_RENDERING_DIALOG_DEFAULT_MESSAGE = EDIT_VIDEO_RENDERING + 0 + EDIT_VIDEO_PERCENTAGE;
	public static final String EDIT_VIDEO_TYPE = "audio/*";
	public static final String EDIT_VIDEO_CONTENT = "content";
	public static final String EDIT_VIDEO_FILE = "file";
	public static final String EDIT_VIDEO_SECOND = "s";
	public static final String EDIT_VIDEO_DOT_MP4 = ".mp4";
	public static final String MUSIC_DIRECTORY = "music";
	/**
	 * These evaluate to /VideoShow/ and /VideoShow-temp/. CommonUtils appends the first pair to
	 * the external storage root and uses the /data/data/ pair as is when storage is not mounted.
	 */
	public static final String VIDEO_FLIP_PATH = "/" + EDIT_VIDEO_VIDEO_FLIP + "/";
	public static final String VIDEO_FLIP_TMP_PATH = "/" + EDIT_VIDEO_VIDEO_FLIP_NAME + "temp/";
	public static final String VIDEO_FLIP_DATA_PATH = "/data/data/" + EDIT_VIDEO_VIDEO_FLIP + "/";
	public static final String VIDEO_FLIP_DATA_TMP_PATH = "/data/data/" + EDIT_VIDEO_VIDEO_FLIP_NAME + "temp/";
	public static final int VIDEO_WIDTH = 600;
	public static final int VIDEO_HEIGHT = 600;
	public static final String EDIT_VIDEO_MP4 = "mp4";
	public static final float FRAME_RATE = 30f;
	public static final String SHARE_VIDEO_MIME_TYPE = "video/*";

	/**
	 * Each array has eight entries. Index i in the names, the normal icons and the _on icons
	 * describes the same transition, so all three must keep the same order and length.
	 */
	public static final String[] EDIT_VIDEO_TRANSITION_NAMES = new String[] { "Default", "Slide", "Circle", "Flop", "Pop", "Push", "Cover", "Shuffle" };
	public static final int[] EDIT_VIDEO_TRANSITION_IDS = new int[] { R.mipmap.edit_video_transition_default,
			R.mipmap.edit_video_transition_slide, R.mipmap.edit_video_transition_circle, R.mipmap.edit_video_transition_flop, R.mipmap.edit_video_transition_pop,
			R.mipmap.edit_video_transition_push, R.mipmap.edit_video_transition_cover, R.mipmap.edit_video_transition_shuffle };
	public static final int[] EDIT_VIDEO_TRANSITION_ON_IDS = new int[] { R.mipmap.edit_video_transition_default_on, R.mipmap.edit_video_transition_slide_on,
			R.mipmap.edit_video_transition_circle_on, R.mipmap.edit_video_transition_flop_on, R.mipmap.edit_video_transition_pop_on,
			R.mipmap.edit_video_transition_push_on, R.mipmap.edit_video_transition_cover_on, R.mipmap.edit_video_transition_shuffle_on };

	public enum FIT_TYPE {
		ORIGINAL, SQUARE
	}

	public enum SORT_TYPE {
		OLD_TO_NEW, NEW_TO_OLD, SELECTION_ORDER, SHUFFLE
	};

	/**
	 * Fifteen entries. Index 0 is null, meaning no filter, which getFilteredBitmap treats by
	 * returning the input unchanged. The rest are single instances shared by every caller of
	 * getFilter(int). The two groups apply brightness 0.2 first, then grayscale or monochrome. The
	 * six RGB filters scale one or two color channels to 0.75.
	 */
	public static final GPUImageFilter[] EDIT_VIDEO_FILTERS = new GPUImageFilter[] { null, new GPUImageGrayscaleFilter(),
			new GPUImageFilterGroup(new ArrayList<GPUImageFilter>() {
				{
					add(new GPUImageBrightnessFilter(0.2F));
					add(new GPUImageGrayscaleFilter());
				}
			}), new GPUImageFilterGroup(new ArrayList<GPUImageFilter>() {
				{
					add(new GPUImageBrightnessFilter(0.2F));
					add(new GPUImageMonochromeFilter());
				}
			}), new GPUImageMonochromeFilter(), new GPUImageRGBFilter(0.75F, 1, 1), new GPUImageRGBFilter(1, 0.75F, 1), new GPUImageRGBFilter(1, 1, 0.75F),
			new GPUImageRGBFilter(0.75F, 1, 0.75F), new GPUImageRGBFilter(1, 0.75F, 0.75F), new GPUImageRGBFilter(0.75F, 0.75F, 1),
			new GPUImageBrightnessFilter(0.3F), new GPUImageSepiaFilter(0.5F), new GPUImageAlphaBlendFilter(0.5F), new GPUImageEmbossFilter(0.5F) };

}
