/*
 * A movable, scalable text label drawn by a RelativeLayout, with a border, a resize handle in the
 * bottom-right corner and a delete button in the top-left corner while active. setText sizes the
 * view from the measured text, or from the hint when the text is empty, and centres it in its
 * parent; onDraw then fits the text to the current height. Touches go first to a gesture detector
 * that reports single and double taps to the listener. Otherwise a press on the body drags the
 * view, a press on the handle scales it, and a release on the delete button asks the listener to
 * close it.
 */
package com.zallalin.activity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zallalin.activity.R;
import com.zallalin.activity.utils.CommonUtils;

public class TextStickerView extends RelativeLayout implements View.OnTouchListener {

    public interface TextStickerEventListener {
        void onClickTextSticker(TextStickerView sticker);
        void onDoubleClickTextSticker(TextStickerView sticker);
        void onClickCloseTextSticker(TextStickerView sticker);
    }

    Context context;
    float alpha = 1f;
    String hint = "Tap to Enter Title";
    public String text;
    Typeface typeface = Typeface.create("System", Typeface.BOLD);

    EditText edittext;

    int textColor = 0xff000000;
    int shadowColor = 0xff000000;
    /**
     * Its alpha bits are overwritten in onDraw by the sticker alpha times the text alpha.
     */
    int hintColor = 0x77777777;
    float shadowSize = 0.0f;

    float textAlpha = 1f;
    float shadowAlpha = 1f;

    boolean _isResponse = true;
    boolean _isActive = true;
    /**
     * Pixels of padding on each side of the text; the border is drawn at this inset.
     */
    int margin = 35;
    public int myWidth;
    public int myHeight;
    /**
     * Side of the square corner zones for the handle and the delete button, divided by mscale so
     * it stays this size on screen.
     */
    int controlSize = 60;

    /**
     * Zone the current gesture began in: 2 for the delete button, 1 for the handle, 0 for the
     * body; set on press and read until release.
     */
    private int touchIn = 0;
    /**
     * Press position in view-local coordinates, not updated while moving: the view follows the
     * finger, so each move's offset from this point is the step still to apply.
     */
    private float mPrevMoveX = 0;
    private float mPrevMoveY = 0;

    /**
     * Translated position in the parent, accumulated by moveTo and written back with setX and
     * setY.
     */
    private float mFirstX = 0;
    private float mFirstY = 0;

    private float mscale = 1.0f;

    GestureDetector mDetector = null;
    TextStickerEventListener listener = null;

    /**
     * This form only sets the listener and context; it loads no button bitmaps, creates no gesture
     * detector and does not enable drawing.
     */
    public TextStickerView(Context context) {
        super(context);

        this.listener = (TextStickerEventListener)(context);
        this.context = context;
    }

    Bitmap bcontrol;
    Bitmap bdelete;
    Paint paint = new Paint();

    public TextStickerView(Context c, String txt) {
        super(c);

        this.listener = (TextStickerEventListener)c;

        bcontrol = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_photo_text_sticker_control_button);
        bdelete = BitmapFactory.decodeResource(getResources(), R.mipmap.edit_photo_text_sticker_delete_button);




        // A ViewGroup skips onDraw by default; clearing the flag lets the text and controls be
        // drawn.
        setWillNotDraw(false);

        setText(txt);

        // A single tap is reported only once no second tap follows, so a double tap never also
        // counts as a single tap.
        mDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if (listener!=null){
                    listener.onDoubleClickTextSticker(TextStickerView.this);
                }
                return super.onDoubleTap(e);
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (listener!=null){
                    listener.onClickTextSticker(TextStickerView.this);
                }
                return super.onSingleTapConfirmed(e);
            }
        });
        this.context=c;

        // Setting the paint flags.
        mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public void setListener(TextStickerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Goes through setText so the view is resized for the new typeface's measured width.
     */
    public void setTextTypeface(Typeface tf) {
        typeface = tf;
        setText(text);
    }

    public void setTextColor(int tc) {
        textColor = tc;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public int getTextColor() {
        return textColor;
    }

    public void setShadowColor(int sc) {
        shadowColor = sc;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowAlpha(float sa) {
        shadowAlpha = sa;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public float getShadowAlpha() {
        return shadowAlpha;
    }

    public void setShadowSize(float sz) {
        shadowSize = sz;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public void setTextAlpha(float ta) {
        textAlpha = ta;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public float getTextAlpha() {
        return textAlpha;
    }

    public void setText(String txt) {
        text = txt;

        if (text != null && text.length() > 0) {

            Paint paint = new Paint();
            paint.setTypeface(typeface);
            paint.setTextSize(50f);

            float tw = paint.measureText(txt);

            // The text, measured at 50 px, is scaled to span the screen width, with the scaled
            // height capped at the screen width: on a 1080-pixel screen a 270-pixel measure gives
            // rr = min(4, 21.6) = 4, so the view is 1150 by 270.
            float rr = Math.min(CommonUtils.getScreenWidth(context) / tw, CommonUtils.getScreenWidth(context)/50f);

            myWidth = (int) (tw * rr) + margin * 2;
            myHeight = (int) (50f*rr) + margin * 2;

        } else {
            // Null or empty text is sized from the hint by the same formula.
            Paint paint = new Paint();
            paint.setTypeface(typeface);
            paint.setTextSize(50f);

            float tw = paint.measureText(hint);

            float rr = Math.min(CommonUtils.getScreenWidth(context) / tw, CommonUtils.getScreenWidth(context)/50f);

            myWidth = (int) (tw * rr) + margin * 2;
            myHeight = (int) (50f*rr) + margin * 2;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(myWidth, myHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams(params);

        // getLeft and getTop still give the last layout's position, since the new parameters apply
        // only at the next layout pass.
        mFirstX = getLeft();
        mFirstY = getTop();

        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public String getText() {
        return text;
    }

    /**
     * View's alpha is left untouched because super is not called. The value is stored in alpha,
     * which onDraw applies to the text, its shadow and the hint.
     */
    @Override
    public void setAlpha(float a){
        alpha = a;

        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public float getMyAlpha(){return alpha;}

    public void setActive(boolean isActive) {
        _isActive = isActive;
        invalidate(new Rect(0,0,getWidth(),getHeight()));
    }

    public boolean isActive() {
        return _isActive;
    }

    /**
     * Turning response off also hides the border and buttons, and onTouchEvent then returns false
     * so touches reach views behind.
     */
    public void setIsResponse(boolean isr) {
        _isResponse = isr;
        if (isr == false) setActive(false);
    }

    /**
     * Scales the stored size uniformly to fit the current bounds: 500 by 300 with a stored 1000 by
     * 400 gives rr = min(0.5, 0.75) = 0.5, so 500 by 200; the new parameters carry no centring
     * rule.
     */
    void resetSize() {
        float rr = Math.min((float) getWidth() / myWidth,
                (float) getHeight() / myHeight);

        myWidth =(int) (myWidth * rr);
        myHeight = (int) (myHeight * rr);

        RelativeLayout.LayoutParams  params = new
                RelativeLayout.LayoutParams(myWidth, myHeight);
        setLayoutParams(params);
    }

    /**
     * Undoes any drag, scale and rotation by returning to scale 1, rotation 0 and the layout
     * position.
     */
    public void resetView() {
        mscale = 1.0f;
        mFirstX = getLeft();
        mFirstY = getTop();

        setScaleX(mscale);
        setScaleY(mscale);
        setX(mFirstX);
        setY(mFirstY);
        setRotation(0f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        paint.setAlpha((int)(alpha*255));

        float ww = getWidth();
        float hh = getHeight();

        // A height of 270 gives (270 − 70) × 0.9 = 180-pixel text.
        float txtsz = (getHeight() - margin*2)*0.9f;

        paint.setTypeface(typeface);
        paint.setTextSize(txtsz );

        paint.setStyle(Paint.Style.FILL);

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        if (text != null && text.length() > 0) {

            if (shadowSize != 0) {
                paint.setColor(shadowColor);
                paint.setAlpha((int) (alpha * shadowAlpha * 255f));
                // The shadow is drawn first so it sits under the text, shifted shadowSize × 8
                // pixels to the left and onto a baseline at two thirds of the height, raised by
                // the same amount.
                canvas.drawText(text, ww / 2f - shadowSize * 8f, hh*2f/3f - margin / 2 - shadowSize * 8f, paint);
            }

            // setColor also replaces alpha, so the alpha, the sticker's times the text's, must
            // be set after the colour.
            paint.setColor(textColor);
            paint.setAlpha((int) (alpha * textAlpha * 255f));
            canvas.drawText(text, ww / 2f, hh*0.75f - margin / 2, paint);

        } else if (hint != null && hint.length() > 0) {

            paint.setColor(hintColor);
            paint.setAlpha((int) (alpha * textAlpha * 255f));
            canvas.drawText(hint, ww / 2f, hh*0.75f - margin / 2, paint);
        }

        // Reset to opaque so the border and buttons ignore the sticker alpha.
        paint.setAlpha(255);

        if (_isActive) {
            paint.setColor(0xffea6f73);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            // Dividing by mscale cancels the view's own scale: margin 35 at mscale 2 becomes 17.5
            // local pixels, still 35 on screen.
            canvas.drawRoundRect(new RectF(margin / mscale, margin / mscale, ww - margin / mscale, hh - margin / mscale), 5, 5, paint);

            canvas.setDrawFilter(mPaintFlagsDrawFilter);
            canvas.drawBitmap(bcontrol, null, new RectF(ww - controlSize / mscale, hh - controlSize / mscale, ww, hh), paint);
            canvas.drawBitmap(bdelete, null, new RectF(0, 0, controlSize / mscale, controlSize / mscale), paint);

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This calls RelativeLayout's own handler, not this class's override, so it does no
        // dragging, scaling or tap reporting.
        return super.onTouchEvent(event);
    }

    private PaintFlagsDrawFilter  mPaintFlagsDrawFilter;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (_isResponse) {

            if (mDetector!=null&&mDetector.onTouchEvent(event)) { return true;}

            float px = event.getX();
            float py = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // 2 - delete button, 1 - control button, 0 - body
                    if (event.getX() < controlSize / mscale && event.getY() < controlSize / mscale) {
                        touchIn = 2;
                    } else if (event.getX() > getWidth() - controlSize / mscale && event.getY() > getHeight() - controlSize / mscale) {
                        touchIn = 1;
                    } else {
                        touchIn = 0;
                    }

                    mFirstX = getX();
                    mFirstY = getY();

                    mPrevMoveX = px;
                    mPrevMoveY = py;

                    // falls through
                case MotionEvent.ACTION_MOVE:
                    // On the press that falls through, px equals mPrevMoveX, so nothing moves
                    // until the finger does.
                    if (touchIn==0) {
                        moveTo(px, py);
                    } else if (touchIn==1) {
                        scaleAndRotateTo(px, py);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    if (touchIn==0) {
                        moveTo(px, py);
                    } else if (touchIn==1) {
                        scaleAndRotateTo(px, py);
                    } else if (touchIn==2 && event.getX() < controlSize / mscale && event.getY() < controlSize / mscale) {
                        // Closing needs both the press and the release to be on the delete button.
                        if (listener!=null){
                            listener.onClickCloseTextSticker(this);
                        }
                    }

                    break;
            }
            return true;
        }
        return false;
    }

    void moveTo(float px, float py) {

        // Local offsets are scaled by mscale and rotated by the view's rotation to become parent
        // offsets: at mscale 2 and 90°, a local move of 10 along x gives cos 0 and sin 1, so x
        // gains 0 and y gains 20.
        float xx = (px - mPrevMoveX) * mscale;
        float yy = (py - mPrevMoveY) * mscale;

        float cc = (float) Math.cos(getRotation() * Math.PI / 180f);
        float ss = (float) Math.sin(getRotation() * Math.PI / 180f);

        mFirstX += (cc * xx - ss * yy);
        mFirstY += (ss * xx + cc * yy);

        setX(mFirstX);
        setY  (mFirstY);
    }

    void scaleAndRotateTo(float px, float py) {

        float cpx = myWidth/2;
        float cpy = myHeight/2;

        float angle_pre = (float) Math.atan2(mPrevMoveY , mPrevMoveX );
        float angle_cur = (float) Math.atan2(py , px);

        // The new scale is the current scale times the ratio of the finger's distance from the
        // centre now to its distance at the press: 150 against 100 at scale 1 gives 1.5.
        float len1 =(float)Math.sqrt((mPrevMoveX - cpx)*(mPrevMoveX - cpx)+(mPrevMoveY - cpy)*(mPrevMoveY - cpy));
        float len2 =(float)Math.sqrt((px - cpx)*(px - cpx)   +(py - cpy)*(py - cpy));

        // A press exactly at the centre gives len1 = 0, so the scale is left unchanged rather than
        // dividing by zero.
        if (len1 != 0) {
            mscale = getScaleX() * len2 / len1;
            mscale = Math.min(3f, Math.max(mscale, 0.01f));

            setScaleX(mscale);
            setScaleY(mscale);

            invalidate();
        }

    }

}
