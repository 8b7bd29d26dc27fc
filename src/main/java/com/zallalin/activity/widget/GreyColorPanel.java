/*
 * A touch grey picker over a grey spectrum background. Each listed touch event turns its vertical
 * position into an opaque grey, stores it as the current colour and passes it straight to any
 * listener.
 */
package com.zallalin.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zallalin.activity.R;

public class GreyColorPanel extends View {


    public interface GreyColorPanelEventListener{
        void onSelectedGreyColor(int color);
    }
    int mdirection = 0;// 0 - vertical
    /**
     * Last grey chosen; if mdirection is anything but 0, it stays as it was and the listener
     * receives the old value again.
     */
    int currColor;

    private GreyColorPanelEventListener mlistener =null;
    public GreyColorPanel(Context context) {
        super(context);
        this.setBackgroundResource(R.mipmap.edit_photo_grey_color_spectrum);
    }

    public GreyColorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundResource(R.mipmap.edit_photo_grey_color_spectrum);
    }
    public GreyColorPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);



        this.setBackgroundResource(R.mipmap.edit_photo_grey_color_spectrum);
    }
    public void setListener(GreyColorPanelEventListener listener){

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
                try{
                    // m = (1 - y/height) × 255. So y=0 gives 255, y=height gives 0, and halfway
                    // gives 127; a finger above or below the panel keeps white or black. The same
                    // m fills red, green and blue under full alpha.
                    if(mdirection ==0){
                        int m = (int)((1 - yy/this.getHeight()) * 255.0f  );
                        m = Math.max(0, Math.min(255, m));
                        // Example: m = 128 gives 0xff000000 + 0x800000 + 0x8000 + 0x80 =
                        // 0xff808080, a mid grey; the sums never carry between channels because
                        // each is at most 255.
                        currColor = 0xff000000 + (m<<16)+ (m<<8) + m;
                    }

                    if (mlistener!=null){
                        mlistener.onSelectedGreyColor(currColor);
                    }
                }
                catch (IllegalArgumentException e){
                }
        }
        // Consuming every event keeps the move and up events coming to this view, so dragging
        // updates the grey continuously.
        return true;
    }
}
