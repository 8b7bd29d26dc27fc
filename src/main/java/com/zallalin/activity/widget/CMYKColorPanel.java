/*
 * A touch colour picker that shows a spectrum image as its background and keeps a decoded copy of
 * the same image for sampling. Each listed touch event is scaled from view coordinates to bitmap
 * coordinates, the pixel found there becomes the current colour, and any listener receives it at
 * once, so a drag reports a stream of colours.
 */
package com.zallalin.activity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zallalin.activity.R;

public class CMYKColorPanel extends View {
    public interface CMYKColorPanelEventListener{
        void onSelectedCMYKColor(int color);
    }
    int currColor;

    /**
     * Only this copy's pixel grid is sampled, so the image need not match the view's size.
     */
    Bitmap mBitmap;
    private CMYKColorPanelEventListener mlistener =null;
    public CMYKColorPanel(Context context) {
        super(context);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_photo_cmyk_color_spectrum);
        this.setBackgroundResource(R.mipmap.edit_photo_cmyk_color_spectrum);
    }
    public CMYKColorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_photo_cmyk_color_spectrum);
        this.setBackgroundResource(R.mipmap.edit_photo_cmyk_color_spectrum);
    }
    public CMYKColorPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_photo_cmyk_color_spectrum);
        this.setBackgroundResource(R.mipmap.edit_photo_cmyk_color_spectrum);
    }
    public void setListener(CMYKColorPanelEventListener listener){

        mlistener = listener;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_2_UP:
                float xx = event.getX();
                float yy = event.getY();
                // Example: a 300-pixel-wide bitmap in a 600-pixel-wide view, touched at x = 150,
                // samples column 75. A touch that maps outside the bitmap, such as one at or
                // beyond the right or bottom edge, makes getPixel throw, and the catch skips the
                // update and the callback.
                try{
                    // map the touch point onto the spectrum bitmap and pick its pixel
                    currColor = mBitmap.getPixel((int)(mBitmap.getWidth() * xx/this.getWidth()),(int)(mBitmap.getHeight() * yy/this.getHeight()));
                    if (mlistener!=null){
                        mlistener.onSelectedCMYKColor(currColor);
                    }
                }
                catch (IllegalArgumentException e){
                }
        }
        return true;
    }
}
