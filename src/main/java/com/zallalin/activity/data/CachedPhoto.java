/*
 * Extends Photo with the editing state of one picture: the decoded source bitmap, a filtered copy
 * built on demand, the attached text sticker views, a matrix, a rotation and a selected index.
 * getFilteredImage keeps the filtered copy together with the filter that produced it.
 * setOriginBitmap drops that copy, so a new source gets filtered again.
 */
package com.zallalin.activity.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConfig;
import com.zallalin.activity.widget.TextStickerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class CachedPhoto extends Photo{

    private Bitmap originBitmap;
    /**
     * Filtered copy of originBitmap, valid only for currentFilter. A null value means it must be
     * rebuilt on the next getFilteredImage call.
     */
    private Bitmap currentBitmap;
    private GPUImageFilter currentFilter;

    public Bitmap finalBitmap;

    private List<TextStickerView> stickerViewList = new ArrayList<TextStickerView>();
    private Matrix matrix;
    private float rotation;
    private int selectIndex;

    public Bitmap getOriginBitmap() {
        return originBitmap;
    }

    public void setOriginBitmap(Bitmap originBitmap) {
        this.originBitmap = originBitmap;
        currentBitmap = null;
    }

    public void addStickerView(TextStickerView stickerView){
        stickerViewList.add(stickerView);
    }

    public void removeStickerView(TextStickerView stickerView){
        stickerViewList.remove(stickerView);
    }

    public List<TextStickerView> getStickerViewList(){
        return stickerViewList;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    public Bitmap getFilteredImage(Context context){
        // The filter is compared by reference with the one GlobalConfig holds now, so a new filter
        // instance forces a rebuild even when its settings are the same.
        if (currentBitmap == null
                || (GlobalConfig.getFilter() != currentFilter)){

            currentBitmap = CommonUtils.getFilteredBitmap(context,
                    originBitmap,
                    GlobalConfig.getFilter());
            currentFilter = GlobalConfig.getFilter();
        }
        return currentBitmap;
    }
}
