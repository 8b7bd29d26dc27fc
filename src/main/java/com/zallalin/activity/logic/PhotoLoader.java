/*
 * Decodes an image file into a bitmap scaled down toward the VIDEO_WIDTH by VIDEO_HEIGHT size. It
 * first reads only the image bounds, then decodes with a sample size derived from them.
 */
package com.zallalin.activity.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zallalin.activity.utils.GlobalConstants;

public class PhotoLoader {

    /**
     * 从磁盘中加载缩放后的图片
     * @param photoPath
     * @return
     */
    public Bitmap getScalePhotoFromFile(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // 只加载bitmap的边界等信息到options
        BitmapFactory.decodeFile(photoPath,options);

        options.inSampleSize = calculateInSampleSize(options,
                GlobalConstants.VIDEO_WIDTH,
                GlobalConstants.VIDEO_HEIGHT);
        // This flag has to be cleared, or the second decode would again return only the bounds and
        // no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(photoPath,options);
    }

    /**
     * 计算采样率
     * @param options
     * @param reqWidth ：需要的宽
     * @param reqHeight：需要的高
     * @return 返回采样率
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //原图片的宽高
        int width = options.outWidth;
        int height = options.outHeight;

        // For example, with a required size of 1280x720, a 4000x3000 image gives a width ratio of
        // round(3.125)=3 and a height ratio of round(4.17)=4, and the smaller value, 3, is used.
        // An image within both limits keeps 1.
        int inSampleSize = 1;

        //如果实际的宽和高比我们需要的大
        if (width>reqWidth || height>reqHeight) {
            //计算实际宽/目标宽
            int widthRatio = Math.round(width*1.0f/reqWidth);

            //计算实际高/目标高
            int heightRatio = Math.round(height*1.0f/reqHeight);

            //选择宽和高中最小的比例作为inSampleSize的值，保证最终的宽和高都大于所需的宽和高
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
