/*
 * Custom view that fades in a white disc ringed with red at a point given to startAnimation. init
 * reads the radius and ring color from XML attributes, falling back to library resources, and sets
 * up a 750 ms animator. Each animator update stores an alpha from 0 to 255 and calls invalidate,
 * so onDraw repaints both circles with that alpha. onMeasure asks for a square four radii wide
 * unless the parent sets the size.
 */
package com.gardaria.syncleosdk.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gardaria.syncleosdk.R;

public class TouchView extends View {
    private Paint mPaint;

    private int colorRed;
    private int colorWhite;

    private int mMainRadius;
    private int mAlpha;
    private int mWidth, mHeight;
    private int mCenterW, mCenterH;

    private ValueAnimator mValueAnimator;

    public TouchView(Context context) {
        super(context);
        init(null, 0);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // With null attrs from the one-argument constructor, each lookup below returns its
        // fallback resource; the TypedArray is recycled once both values are read.
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.TouchView, defStyle, 0);
        Resources res = getContext().getResources();

        // Starts fully opaque, so before any animation runs the circles draw solid at the initial
        // center 0,0.
        this.mAlpha = 255;
        this.mMainRadius =
                a.getDimensionPixelSize(R.styleable.TouchView_pairview_radius,
                        res.getDimensionPixelSize(R.dimen.pairview_radius));

        this.colorRed =
                a.getColor(R.styleable.TouchView_pairview_color,
                        getResources().getColor(R.color.colorAccentRed));
        this.colorWhite = Color.WHITE;

        a.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(colorRed);

        // Counts from 0 to 255 over 750 ms; each frame's value becomes the paint alpha, so the
        // disc fades in from transparent.
        mValueAnimator = ValueAnimator.ofInt(0, 255);
        mValueAnimator.setDuration(750);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAlpha = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * minw is four radii, so a radius of 20 px gives 80; EXACTLY takes the parent's size, AT_MOST
     * caps minw at that size, and UNSPECIFIED uses minw, with each axis decided separately.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size fits the outer circle twice over
        int minw = 2 * (mMainRadius + mMainRadius);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(minw, widthSize);
        } else {
            //Be whatever you want
            width = minw;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(minw, heightSize);
        } else {
            //Be whatever you want
            height = minw;
        }

        //MUST CALL THIS
        mWidth = width;
        mHeight = height;
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setColor sets the alpha too, so the fade's alpha goes on after it.
        mPaint.setColor(colorRed);
        mPaint.setAlpha(mAlpha);
        // The red circle is 4 px larger and drawn first, so the white one on top leaves a 4 px red
        // ring; a radius of 20 gives circles of 24 and 20.
        canvas.drawCircle(mCenterW, mCenterH, mMainRadius + 4, mPaint);

        mPaint.setColor(colorWhite);
        mPaint.setAlpha(mAlpha);
        canvas.drawCircle(mCenterW, mCenterH, mMainRadius, mPaint);
    }

    public void startAnimation(int x, int y) {
        mCenterW = x;
        mCenterH = y;
        // isStarted guards a running fade: a second call mid-fade moves the center while the fade
        // carries on, and once the fade ends the next call restarts it from 0.
        if (mValueAnimator != null && !mValueAnimator.isStarted())
            mValueAnimator.start();
    }
}
