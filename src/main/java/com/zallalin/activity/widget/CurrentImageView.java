/*
 * Paints a bitmap over the usual ImageView content, masked by a shape whose size follows a
 * progress value, to show a slide or circle transition. Callers set the bitmap, the transition
 * kind and the delta, then request a redraw, because the setters do not invalidate. Each overlay
 * draw renders the shape into an offscreen layer and composites the bitmap against it with one
 * shared paint.
 */
package com.zallalin.activity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CurrentImageView extends ImageView {

    private Bitmap mBitmap;
    /**
     * Read on the first overlay draw and not read again once positive, so a later resize keeps the
     * old size.
     */
    private int mViewWidth;
    private int mViewHeight;
    private float mDelta;
    private int mTransition;
    private Paint mPaint;

    public CurrentImageView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mDelta = 0;
    }

    public CurrentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mDelta=0;
    }

    public void setDrawBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setTransition(int transition) {
        mTransition = transition;
    }

    public void setDelta(float delta) {
        mDelta = delta;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDelta <= 0 || mBitmap == null) {
            return;
        }
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            mViewWidth = getMeasuredWidth();
            mViewHeight = getMeasuredHeight();
        }
        // 1 - slide transition, 2 - circle transition
        if (mTransition == 1) {
            drawSlide(canvas);
        } else if (mTransition == 2) {
            drawCircle(canvas);
        }
    }

    private void drawSlide(Canvas canvas) {
        // The offscreen layer makes the transfer mode combine the bitmap with the shape alone, not
        // with the image already drawn beneath.
        int sc = canvas.saveLayer(0, 0, mViewWidth, mViewHeight, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // Width 400 and delta 0.25 give 300, so the bitmap covers the left 300 pixels; a delta of
        // 1 or more shows none of it.
        float dw = (1 - mDelta) * mViewWidth;
        canvas.drawRect(0,0,dw,mViewHeight,mPaint);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0,0,mViewWidth,mViewHeight);
        canvas.drawBitmap(mBitmap,null,rect,mPaint);
        // The paint is shared, so the mode is cleared before the next shape is drawn with it.
        mPaint.setXfermode(null);
        canvas.restoreToCount(sc);
    }

    private void drawCircle(Canvas canvas) {
        int sc = canvas.saveLayer(0, 0, mViewWidth, mViewHeight, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        float radius = mDelta * mViewWidth;
        canvas.drawCircle(mViewWidth/2,mViewHeight/2,radius,mPaint);
        // The bitmap stays only outside the circle: width 400 and delta 0.5 give radius 200, so
        // only the parts beyond that circle still show it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        Rect rect = new Rect(0,0,mViewWidth,mViewHeight);
        canvas.drawBitmap(mBitmap,null,rect,mPaint);
        mPaint.setXfermode(null);
        canvas.restoreToCount(sc);
    }
}
