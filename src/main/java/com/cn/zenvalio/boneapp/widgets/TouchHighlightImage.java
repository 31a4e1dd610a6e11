/*
 * An ImageView that draws a lightened copy of its own image over itself while pressed. init copies
 * the current bitmap onto a white canvas at reduced alpha and registers that copy as the pressed
 * state of a StateListDrawable. drawableStateChanged feeds the view's state into that drawable;
 * onSizeChanged records the view's size; onDraw paints the overlay across those bounds after the
 * normal image.
 */
package com.cn.zenvalio.boneapp.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchHighlightImage extends ImageView {
    private Rect mCachedBounds;
    private Drawable mForegroundDrawable;

    public TouchHighlightImage(Context context) {
        super(context);
        mCachedBounds = new Rect();
        init();
    }

    public TouchHighlightImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCachedBounds = new Rect();
        init();
    }

    public TouchHighlightImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCachedBounds = new Rect();
        init();
    }

    public TouchHighlightImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mCachedBounds = new Rect();
        init();
    }

    // builds a pressed-state overlay: the image drawn semi-transparent over white
    private void init() {
        // Clearing padding makes the image's area span the whole view, the same rectangle the
        // overlay is drawn into.
        setPadding(0,0,0,0);
        StateListDrawable stateDrawable = new StateListDrawable();
        // The image is the bitmap set here, e.g. from XML. Without one (a view made in code) the
        // overlay stays empty.
        BitmapDrawable selectDrawable = (BitmapDrawable) getDrawable();
        if (selectDrawable == null) {
            mForegroundDrawable = stateDrawable;
            return;
        }

        Bitmap bitmap =
                Bitmap.createBitmap(
                        selectDrawable.getBitmap().getWidth(),
                        selectDrawable.getBitmap().getHeight(),
                        Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(150);
        // The image at alpha 150 of 255 (about 59%) is lightened over white.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.drawBitmap(selectDrawable.getBitmap(), 0, 0, paint);
        canvas.restore();
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);

        // Only the pressed state is added, so in every other state the list matches nothing and
        // draws nothing.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);
        mForegroundDrawable = stateDrawable;
        // The callback lets the overlay ask this view to redraw when its state changes.
        mForegroundDrawable.setCallback(this);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForegroundDrawable.isStateful()) {
            // Pressing the view switches the list to the whitened bitmap; releasing it clears the
            // match, so the overlay disappears.
            mForegroundDrawable.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds stay 0,0,0,0 until the first size change, so nothing is overlaid before
        // layout; afterwards the bitmap is stretched to fill the full view.
        mForegroundDrawable.setBounds(mCachedBounds);
        mForegroundDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCachedBounds.set(0, 0, w, h);
    }
}
