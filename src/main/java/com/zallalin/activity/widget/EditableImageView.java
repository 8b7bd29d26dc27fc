/*
 * Keeps its own Matrix as the only source of the displayed transform. onSizeChanged rebuilds it to
 * centre-crop the drawable, touch gestures post translations and scales onto it, and
 * setOriginalMatrix replaces it. Each change is pushed with setImageMatrix, which takes effect
 * because both constructors switch the scale type to MATRIX.
 */
package com.zallalin.activity.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Photo shown through a matrix: it first fills the view (centre crop), one finger pans it and two
 * fingers zoom it. Every touch is also reported to the listener.
 */
public class EditableImageView extends ImageView {

    public interface CustomImageViewEventListener {
        void onTouchCustomImageView(EditableImageView imageView, MotionEvent event);
    }

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private CustomImageViewEventListener mListener;
    private Matrix mMatrix = new Matrix();
    private int mMode = NONE;
    private float mLastX;
    private float mLastY;
    private float mLastDistance;

    public EditableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public EditableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setListener(CustomImageViewEventListener listener) {
        mListener = listener;
    }

    /**
     * Restores a matrix saved from getImageMatrix.
     */
    public void setOriginalMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        setImageMatrix(mMatrix);
    }

    /**
     * Scales the photo by scale about the point (x, y) of the view.
     */
    public void zoomTo(float scale, float x, float y) {
        mMatrix.postScale(scale, scale, x, y);
        setImageMatrix(mMatrix);
    }

    /**
     * Moves the photo so that its centre is the centre of the view.
     */
    public void cutting() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the drawable's bounds through the current matrix to find where it is drawn now,
        // then shifts by the gap between that centre and the view's centre, leaving the scale
        // unchanged.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(getWidth() / 2f - rect.centerX(), getHeight() / 2f - rect.centerY());
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Drawable drawable = getDrawable();
        if (drawable == null || w <= 0 || h <= 0) {
            return;
        }
        // The larger ratio makes the image cover the view on both axes: a 1000x500 photo in a
        // 600x600 view gets max(0.6, 1.2) = 1.2, becomes 1200x600, and once centred 300 px are
        // cropped on each side.
        float scale = Math.max((float) w / drawable.getIntrinsicWidth(), (float) h / drawable.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        cutting();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null) {
            mListener.onTouchCustomImageView(this, event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = DRAG;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastDistance = distance(event);
                mMode = ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event, not the down point, so each move adds
                // only its own step.
                if (mMode == DRAG) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                    mLastX = event.getX();
                    mLastY = event.getY();
                } else if (mMode == ZOOM && event.getPointerCount() > 1 && mLastDistance > 0) {
                    float distance = distance(event);
                    zoomTo(distance / mLastDistance, (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    mLastDistance = distance;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and the finger left down does not pan until
                // a new ACTION_DOWN.
                mMode = NONE;
                break;
        }
        // Always consuming the event keeps the rest of the gesture's events coming to this view.
        return true;
    }

    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
