/*
 * Draws a hue ring with one draggable pointer, and turns touches or programmatic colors into a
 * wheel angle and a matching ARGB color. onMeasure sizes a square view and derives the ring radius
 * and pointer position from it. onDraw paints the ring and pointer around the center, which is the
 * canvas origin. Touch, setStartColor and the animators all share the start angle, pointer
 * position and start color. A pick runs a short pickup animation from the old hue to the new one.
 * When that ends, it either restarts the looping ambiance rotation or reports the final hue to the
 * listener.
 */
package com.gardaria.gourmia.ui.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.utils.ColorUtils;

/**
 * Draw a Color wheel.
 */
public class ColorWheel extends View {
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; only the parent state
     * and the start angle are written.
     */
    private static final String STATE_PARENT = "parent";
    private static final String STATE_START_ANGLE = "start_angle";
    private static final String STATE_END_ANGLE = "end_angle";

    /**
     * Coarse red-to-red hue loop used for the ring's gradient only in the layout editor; at
     * runtime the finer mColors table is used.
     */
    private static final int[] COLORS = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
                                          0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };

    public static final float STROKE_WIDTH = 2;
    /**
     * Receives onColorSelected on finger lift, and onLastColor when a non-ambiance pickup
     * animation ends or stopAmbiance halts a running rotation; may be null, and every call site
     * checks for that.
     */
    private OnColorChangedListener onColorChangedListener;

    /**
     * Listener used to report that the color has been changed.
     */
    public interface OnColorChangedListener {
        /**
         * Called when the user lifts the finger from the wheel.
         *
         * @param startColorChanged  the ARGB color selected for the start pointer
         */
        void onColorSelected(int startColorChanged);

        /**
         * Called when the pointer animation settles or the ambiance is stopped.
         *
         * @param color  the hue, in degrees, of the last pointer position
         */
        void onLastColor(int color);
    }

    /**
     * Set a new color change listener.
     * @param listener The listener that should be used from now.
     */
    public void setOnColorChangedListener (final OnColorChangedListener listener) {
        // Replaces any previous listener; passing null silences all callbacks.
        onColorChangedListener = listener;
    }

    /**
     * Get the current color change listener.
     * @return The current listener. Can be null;
     */
    public OnColorChangedListener getOnColorChangedListener() {
        return onColorChangedListener;
    }

    private Paint mColorWheelPaint;
    private Paint mColorWheelStroke;
    /**
     * Width in pixels of the dark ring behind the hue ring, added to the hue ring's thickness in
     * the backing stroke paint.
     */
    private int mColorWheelStrokeSize;
    private int mColorWheelThickness;
    /**
     * Radius of the ring's centerline, where the pointer sits; set from attributes at init, then
     * recomputed from the measured size in every onMeasure.
     */
    private int mColorWheelRadius;
    private Paint mStartPointerPaint;
    private Paint mStartPointerHaloPaint;

    private Paint mStartPointerTextPaint;
    private int mStartPointerTextColor;
    private int mStartPointerTextSize;

    private int mEndPointerTextColor;
    private int mEndPointerTextSize;
    private Rect mStartPointerTextBound;
    private Rect mEndPointerTextBound;
    private CharSequence mStartPointerText;
    private CharSequence mEndPointerText;

    private RectF mColorWheelRectangle = new RectF();
    private RectF mColorWheelStrokeRectangle = new RectF();
    /**
     * Bounds for the shadow circle; filled in onMeasure, slightly larger than the ring's outer
     * edge.
     */
    private RectF mShadowRectangle = new RectF();

    private Paint mShadowPaint;
    private int mColorPointerRadius;
    private int mColorPointerHaloRadius;
    /**
     * Circle inside the ring that onDraw clips out, so nothing drawn after the clip lands inside
     * the ring's hole.
     */
    private Path mClearPath;
    private boolean mUserIsMovingStartPointer = false;
    /**
     * Pointer angle in radians, measured from the positive x axis and increasing clockwise on
     * screen because y grows downward.
     */
    private float mStartAngle; // The always start point of the arc
    private float mTapAngle;
    /**
     * Offset between the finger and the pointer center at touch-down, kept so the pointer does not
     * jump to the finger while dragging.
     */
    private float mSlopX, mSlopY;
    /**
     * View center in pixels; onDraw translates by it, and onTouchEvent subtracts it, so both work
     * in center-origin coordinates.
     */
    private float mTranslationOffsetW, mTranslationOffsetH;
    private float[] mHSV = new float[3];
    /**
     * Twelve fully saturated hues 30 degrees apart, plus a copy of the first at index 12 so
     * interpolation wraps back to red. The gradient and calculateColor both read this table, so
     * the drawn ring and the computed colors agree.
     */
    private int[] mColors = new int[13];

    /**
     * Radius from attributes, kept separately because onMeasure overwrites mColorWheelRadius but
     * still needs the preferred size.
     */
    private int mPreferredColorWheelRadius;

    private boolean mTouchAnywhereOnColorWheelEnabled = true;
    private boolean isAmbiance = false;
    /**
     * Duration in milliseconds of one full ambiance rotation; kept so the pickup animation can
     * restart ambiance with the same period.
     */
    private int mPeriod;

    /**
     * Color under the pointer, always produced by calculateColor from the current angle.
     */
    private int mStartColor;

    private int oldChangedListenerColor;
    private int oldSelectedListenerColor;
    private AlphaAnimation mFadeOut;
    private AlphaAnimation mFadeIn;
    private Transformation mTransformation;
    /**
     * Looping 0..359 degree animator that drives the ambiance rotation; it is created once and
     * restarted by startAmbiance.
     */
    private ValueAnimator mColorPickerAnim;

    public ColorWheel (Context context) {
        super(context);
        init(null, 0);
    }

    public ColorWheel (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorWheel (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads sizes and colors from XML attributes, falling back to dimension resources, then builds
     * every paint and animation that onDraw and the touch code use. It must run before any measure
     * or draw, which is why each constructor calls it.
     */
    private void init (AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorWheel, defStyle, 0);

        final Resources res = getContext().getResources();
        mColorWheelThickness = a.getDimensionPixelSize(R.styleable.ColorWheel_colorWheelThickness, res.getDimensionPixelSize(R.dimen.colorwheel_thickness));
        mColorWheelRadius = a.getDimensionPixelSize(R.styleable.ColorWheel_colorWheelRadius, res.getDimensionPixelSize(R.dimen.colorwheel_radius));
        mPreferredColorWheelRadius = mColorWheelRadius;
        mColorWheelStrokeSize = a.getDimensionPixelSize(R.styleable.ColorWheel_colorWheelStrokeSize, res.getDimensionPixelSize(R.dimen.colorwheel_stroke));
        mColorPointerRadius = a.getDimensionPixelSize(R.styleable.ColorWheel_colorPointerRadius, res.getDimensionPixelSize(R.dimen.colorwheel_pointer_radius));
        mColorPointerHaloRadius = a.getDimensionPixelSize(R.styleable.ColorWheel_colorPointerHaloRadius, res.getDimensionPixelSize(R.dimen.colorwheel_pointer_halo_radius));

        mStartPointerTextColor = a.getColor(R.styleable.ColorWheel_colorStartPointerTextColor, mStartPointerTextColor);
        mEndPointerTextColor = a.getColor(R.styleable.ColorWheel_colorEndPointerTextColor, mEndPointerTextColor);
        mStartPointerTextSize = a.getDimensionPixelSize(R.styleable.ColorWheel_colorStartPointerTextSize, res.getDimensionPixelSize(R.dimen.colorwheel_pointer_start_text_size));
        mEndPointerTextSize = a.getDimensionPixelSize(R.styleable.ColorWheel_colorEndPointerTextSize, res.getDimensionPixelSize(R.dimen.colorwheel_pointer_end_text_size));

        // mEnabled already holds true here, because field initializers run before the constructor
        // body, so true is the default when the attribute is absent.
        mEnabled = a.getBoolean(0, mEnabled);

        a.recycle();

        // -π/2 puts the pointer straight above the center; calculateColor maps it to unit 0.75,
        // giving mColors[9], which is hue 270.
        mStartAngle = (float) (-Math.PI / 2);
        mHSV[1] = 1;
        mHSV[2] = 1;
        // Hue i*30 at full saturation and value fills slots 0..11; e.g. i=4 gives hue 120, pure
        // green.
        for (int i = 0; i < 12; i++) {
            mHSV[0] = i * 30;
            mColors[i] = Color.HSVToColor(mHSV);
        }
        mColors[12] = mColors[0];

        // The gradient is centered at the translation offsets, which are still 0 at this point,
        // and that matches onDraw, where the canvas origin has been moved to the view center.
        // SweepGradient spreads the colors clockwise from the positive x axis, so canvas angle and
        // calculateColor line up.
        final SweepGradient gradient = this.isInEditMode()
                                       ? new SweepGradient(mTranslationOffsetW, mTranslationOffsetH, COLORS, null)
                                       : new SweepGradient(mTranslationOffsetW, mTranslationOffsetH, mColors, null);
        mStartPointerTextBound = new Rect();
        mEndPointerTextBound = new Rect();
        mColorWheelStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelStroke.setStyle(Paint.Style.STROKE);
        mColorWheelStroke.setColor(Color.parseColor("#171919"));
        // The backing ring is wider than the hue ring by the stroke size, so a dark border of half
        // that size shows on each side.
        mColorWheelStroke.setStrokeWidth(mColorWheelThickness + mColorWheelStrokeSize);

        // Color wheel
        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setShader(gradient);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(mColorWheelThickness);

        // Shadow
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setColor(Color.BLACK);
        mShadowPaint.setAlpha(0xDE); // ~0.87/1.0

        // Start point halo
        mStartPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStartPointerHaloPaint.setColor(calculateColor(mStartAngle));
        // Start point
        mStartPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStartPointerPaint.setColor(Color.WHITE);

        // Text drawn on the start pointer
        mStartPointerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStartPointerTextPaint.setColor(mStartPointerTextColor);
        mStartPointerTextPaint.setTextSize(mStartPointerTextSize);

        mClearPath = new Path();

        mTransformation = new Transformation();

        // The fades dim the ring and halo to 30 percent alpha when disabled and restore them when
        // enabled, each over one second.
        mFadeOut = new AlphaAnimation(1.f, 0.3f);
        mFadeOut.setDuration(1000);

        mFadeIn = new AlphaAnimation(0.3f, 1.f);
        mFadeIn.setDuration(1000);

        // ofInt yields whole degrees; the update listener converts them to radians. INFINITE with
        // RESTART makes the pointer loop 0..359 forever until cancelled.
        mColorPickerAnim = ValueAnimator.ofInt(0, 359);
        mColorPickerAnim.setInterpolator(new LinearInterpolator());
        mColorPickerAnim.setRepeatCount(ValueAnimator.INFINITE);
        mColorPickerAnim.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override protected void onDraw (final Canvas canvas) {
        // Fade progress is sampled against the wall clock on each frame; invalidate keeps frames
        // coming while a fade is in progress, so the alpha keeps changing.
        if (mFadeOut.hasStarted() && !mFadeOut.hasEnded()) {
            mFadeOut.getTransformation(System.currentTimeMillis(), mTransformation);
            mColorWheelPaint.setAlpha((int) (0xFF * mTransformation.getAlpha()));
            mStartPointerHaloPaint.setAlpha((int) (0xFF * mTransformation.getAlpha()));
            invalidate();
        } else if (mFadeIn.hasStarted() && !mFadeIn.hasEnded()) {
            mFadeIn.getTransformation(System.currentTimeMillis(), mTransformation);
            mColorWheelPaint.setAlpha((int) (0xFF * mTransformation.getAlpha()));
            mStartPointerHaloPaint.setAlpha((int) (0xFF * mTransformation.getAlpha()));
            invalidate();
        }
        // Everything below is drawn in center-origin coordinates, the same system as the pointer
        // position and the ring rectangles.
        canvas.translate(mTranslationOffsetW, mTranslationOffsetH);

        // Draw the stroke behind the color wheel
        canvas.drawOval(mColorWheelStrokeRectangle, mColorWheelStroke);

        // Draw the color wheel
        canvas.drawOval(mColorWheelRectangle, mColorWheelPaint);

        // After this, the halo, pointer and text cannot paint inside the ring's hole, so the halo
        // is clipped at the ring's inner edge.
        canvas.clipPath(mClearPath, Region.Op.DIFFERENCE);

        //Draw a 'glow' together with the start point that is being hovered
        canvas.drawCircle(
                mStartPointerPosition[0],
                mStartPointerPosition[1],
                mColorPointerHaloRadius,
                mStartPointerHaloPaint);

        // Draw the start pointer
        canvas.drawCircle(mStartPointerPosition[0], mStartPointerPosition[1], mColorPointerRadius, mStartPointerPaint);

        // Draw the pointer text centered on the start pointer
        final String text = mStartPointerText != null ? mStartPointerText.toString() : "";
        // The text is centered by its measured bounds: half the width to the left and half the
        // height down from the pointer center, since drawText's y is the baseline.
        mStartPointerTextPaint.getTextBounds(text, 0, text.length(), mStartPointerTextBound);
        canvas.drawText(text, mStartPointerPosition[0] - mStartPointerTextBound.width() / 2, mStartPointerPosition[1] + mStartPointerTextBound.height() / 2, mStartPointerTextPaint);

    }

    /**
     * Asks for the ring plus room for the halo on every side, honors the parent's mode on each
     * axis, then keeps the smaller side so the view is square. All geometry that depends on the
     * size is derived here.
     */
    @Override protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        // E.g. a preferred radius of 150 with a halo of 20 gives 340; under AT_MOST 300 the width
        // becomes 300.
        final int fullPreferredDesiredSize = (mPreferredColorWheelRadius + mColorPointerHaloRadius) * 2;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthAllowed;
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(fullPreferredDesiredSize, widthAllowed);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                width = fullPreferredDesiredSize;
        }

        int height;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightAllowed;
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(fullPreferredDesiredSize, heightAllowed);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                height = fullPreferredDesiredSize;
        }

        // Keep the view square
        int diameter = Math.min(width, height);

        setMeasuredDimension(diameter, diameter);

        //Adjust the HSV color wheel
        mTranslationOffsetW = diameter / 2;
        mTranslationOffsetH = diameter / 2;

        // The stroke is centered on this radius, so its outer edge must stay inside the view. E.g.
        // diameter 300, thickness 40, stroke 4: 150 - 20 - 2 = 128, so the ring spans 108..148 and
        // the border reaches 150.
        mColorWheelRadius = diameter / 2 - mColorWheelThickness / 2 - mColorWheelStrokeSize / 2;
        //The rectangle bounding the whole HSV color wheel respecting the halo
        mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);
        //The rect boundings the HSV color wheel stroke that is drawn on back
        mColorWheelStrokeRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);
        final float shadowBoundaries = mColorWheelRadius + mColorWheelThickness / 2 + 2;
        mShadowRectangle.set(-shadowBoundaries, -shadowBoundaries, shadowBoundaries, shadowBoundaries);

        // With the same numbers the hole radius is 150 - 40 - 2 - 2 = 106, just inside the ring's
        // inner edge at 108.
        mClearPath.reset();
        mClearPath.addCircle(0, 0, diameter / 2 - mColorWheelThickness - mColorWheelStrokeSize / 2 - 2, Path.Direction.CW);
        //The pointer that hover the HSV color wheel
        mStartPointerPosition[0] = (float) (mColorWheelRadius * Math.cos(mStartAngle));
        mStartPointerPosition[1] = (float) (mColorWheelRadius * Math.sin(mStartAngle));
    }

    /**
     * Calculate the color using the supplied angle.
     * @param angle The selected color's position expressed in angle (rad).
     * @return The ARGB value of the color on the color wheel at the specified angle.
     */
    private int calculateColor (final float angle) {
        // Maps radians to a fraction of a turn and folds negatives into 0..1. E.g. -π/2 becomes
        // -0.25, then 0.75; p = 0.75 * 12 = 9, so i = 9 with remainder 0, returning mColors[9]
        // exactly. Angles under -2π stay negative and return mColors[0], and angles of 2π or more
        // return the last entry.
        float unit = (float) (angle / (2 * Math.PI));
        if (unit < 0) {
            unit += 1;
        }

        if (unit <= 0) {
            return mColors[0];
        }

        if (unit >= 1) {
            return mColors[mColors.length - 1];
        }

        // The fraction indexes the 13-entry table; i stays at most 11 because unit is below 1, so
        // i + 1 never runs past index 12.
        float p = unit * (mColors.length - 1);
        final int i = (int) p;
        p -= i;

        // calculate the color of the mPalette position
        final int c0 = mColors[i];
        final int c1 = mColors[i + 1];
        // Each channel is blended linearly between the two neighboring table colors by the
        // remainder p.
        return Color.argb(ave(Color.alpha(c0), Color.alpha(c1), p), ave(Color.red(c0), Color.red(c1), p), ave(Color.green(c0), Color.green(c1), p), ave(Color.blue(c0), Color.blue(c1), p));
    }

    private int ave (final int s, final int d, final float p) {
        // Linear blend with rounding; e.g. s=255, d=0, p=0.5 gives 255 + round(-127.5) = 255 - 127
        // = 128.
        return s + Math.round(p * (d - s));
    }


    /**
     * Negates the hue before converting, so hue 90 gives -π/2, the opposite direction from
     * getAngle.
     */
    private float colorToAngle (int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return (float) Math.toRadians(-hsv[0]);
    }

    // Hue of the color expressed in radians
    private float getAngle (int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return (float) Math.toRadians(hsv[0]);
    }

    private boolean mIgnoreNextColorEvent;
    /**
     * Pointer center relative to the view center; every path that changes mStartAngle recomputes
     * it from the current radius.
     */
    private float[] mStartPointerPosition = new float[2];
    /**
     * Non-null only while a pickup animation runs; its end listener clears it, and stopAmbiance
     * checks it.
     */
    ValueAnimator mPickupAnimation;

    /**
     * Lets the user drag the start pointer or tap on the wheel to pick a color.
     */
    @Override public boolean onTouchEvent (MotionEvent event) {
        //Disable any touch events if the widget is not enabled
        if (!isEnabled()) {
            return false;
        }

        // Convert coordinates to our internal coordinate system
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX() - mTranslationOffsetW;
        float y = event.getY() - mTranslationOffsetH;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //Detect the starting point
                final float[] location = calculatePointerPosition(mStartAngle);

                // Hit-test on a square of side twice the halo radius around the pointer, not a
                // circle, so the corners of that square also start a drag.
                if (x >= location[0] - mColorPointerHaloRadius
                    && x <= location[0] + mColorPointerHaloRadius
                    && y >= location[1] - mColorPointerHaloRadius
                    && y <= location[1] + mColorPointerHaloRadius) {
                    mSlopX = x - location[0];
                    mSlopY = y - location[1];
                    mUserIsMovingStartPointer = true;
                    invalidate();
                    break;
                }
                // A tap is accepted within one halo radius of the ring centerline; with radius 128
                // and halo 20, distances 108..148. The tap only stores an angle; the color is
                // applied on ACTION_UP.
                final double distanceSquared = x * x + y * y;
                if (Math.sqrt(distanceSquared) <= mColorWheelRadius + mColorPointerHaloRadius
                    && Math.sqrt(distanceSquared) >= mColorWheelRadius - mColorPointerHaloRadius
                    && mTouchAnywhereOnColorWheelEnabled) {
                    mTapAngle = (float) Math.atan2(y, x);
                    break;
                }
                // Touch outside of the pointer and the wheel: let the parent handle it
                getParent().requestDisallowInterceptTouchEvent(false);
                // Returning false on down means this view receives no further events for the
                // gesture.
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingStartPointer) {
                    // atan2 returns -π..π; the negative half is folded by calculateColor, so
                    // dragging through 9 o'clock does not break the color.
                    mStartAngle = (float) Math.atan2(y - mSlopY, x - mSlopX);
                    mStartPointerPosition[0] = (float) (mColorWheelRadius * Math.cos(mStartAngle));
                    mStartPointerPosition[1] = (float) (mColorWheelRadius * Math.sin(mStartAngle));
                    mStartColor = calculateColor(mStartAngle);
                    mStartPointerHaloPaint.setColor(mStartColor);
                    invalidate();
                    break;
                }
                // A move that is not a drag, such as after a tap, hands the gesture back to the
                // parent.
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            case MotionEvent.ACTION_UP:
                // The old color is captured before it is overwritten so the pickup animation can
                // start from the previous hue.
                final int oldColor = mStartColor;
                if (mUserIsMovingStartPointer) {
                    mUserIsMovingStartPointer = false;
                    mStartColor = calculateColor(mStartAngle);
                } else {
                    mStartColor = calculateColor(mTapAngle);
                }
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorSelected(mStartColor);
                }

                // The flag is copied before stopAmbiance clears it, so the pickup animation still
                // knows to resume the rotation from the newly picked hue.
                final boolean is_ambiance_mode = isAmbiance;

                if (isAmbiance) {
                    //stop the ambiance anim
                    stopAmbiance();
                }

                // The hue values are passed through Math.toRadians, so they are treated as
                // degrees. ofInt runs straight between them, so 350 to 10 travels back through 180
                // rather than across 0.
                startPartialAmbiance(
                        ColorUtils.getHueFromIntColor(oldColor),
                        ColorUtils.getHueFromIntColor(mStartColor),
                        is_ambiance_mode);

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Calculate the pointer's coordinates on the color wheel using the supplied angle.
     * @param angle The position of the pointer expressed as angle (rad).
     * @return The coordinates of the pointer's center in our internal coordinate system.
     */
    private float[] calculatePointerPosition (final float angle) {
        // Same formula as the stored pointer position, using the current radius.
        final float x = (float) (mColorWheelRadius * Math.cos(angle));
        final float y = (float) (mColorWheelRadius * Math.sin(angle));
        return new float[] { x, y };
    }

    /**
     * Set the text drawn on the start pointer.
     * @param text The new text
     */
    public void setStartPointerText (final String text) {
        // Read by onDraw on the next frame; nothing here requests a redraw.
        mStartPointerText = text;
    }

    /**
     * Set the end pointer text.
     * @param text The new text
     */
    public void setEndPointerText (final String text) {
        mEndPointerText = text;
    }

    /**
     * Move the start pointer to the hue of the given color, animating from the previous position.
     */
    public void setStartColor (int color) {
        // The requested color is snapped to the wheel's own color at that hue; if it equals the
        // current color, nothing moves and no animation starts.
        final float angle = getAngle(color);
        final int calculatedColor = calculateColor(angle);
        final int oldColor = mStartColor;
        if (oldColor == calculatedColor) {
            return;
        }
        // The target angle is set, but startPartialAmbiance resets it to the old hue at once and
        // animates toward the target.
        mStartAngle = angle;
        mStartColor = calculatedColor;
        final boolean isAmbiance = this.isAmbiance;

        if (this.isAmbiance) {
            //stop the ambiance anim
            stopAmbiance();
        }

        startPartialAmbiance(
                ColorUtils.getHueFromIntColor(oldColor),
                ColorUtils.getHueFromIntColor(mStartColor),
                isAmbiance);
    }

    /**
     * Saves the start angle together with the parent state.
     * @return The parceable Bundle
     */
    @Override protected Parcelable onSaveInstanceState () {
        // Only the start angle is stored; the pointer position and color are derived from it
        // elsewhere.
        final Parcelable superState = super.onSaveInstanceState();
        final Bundle state = new Bundle();
        state.putParcelable(STATE_PARENT, superState);
        state.putFloat(STATE_START_ANGLE, mStartAngle);
        return state;
    }

    /**
     * Since Android handles View elements the values must be restored.
     * @param state The parceable Bundle
     */
    @Override protected void onRestoreInstanceState (final Parcelable state) {
        // The cast expects the Bundle built by onSaveInstanceState. The restored angle takes
        // effect through the pointer position on the next onMeasure.
        final Bundle savedState = (Bundle) state;
        final Parcelable superState = savedState.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);
        mStartAngle = savedState.getFloat(STATE_START_ANGLE);
    }

    /**
     * Set if touches on the color wheel are taken into account.
     * Dragging the start pointer is always allowed.
     *
     * @param touchAnywhereEnabled true to accept taps anywhere on the wheel
     */
    public void setTouchAnywhereOnColorWheelEnabled (boolean touchAnywhereEnabled) {
        mTouchAnywhereOnColorWheelEnabled = touchAnywhereEnabled;
    }

    /**
     * @return True if touches on the color wheel are take into account.
     *         Dragging the start pointer is always allowed.
     */
    public boolean getTouchAnywhereOnColorWheel () {
        return mTouchAnywhereOnColorWheelEnabled;
    }

    /**
     * Enable / Disable the control
     */
    @Override public boolean isEnabled () {
        // Overridden to use this class's own flag, which onTouchEvent checks before handling any
        // touch.
        return mEnabled;
    }

    private boolean mEnabled = true;

    /**
     * Enable / Disable the control
     */
    @Override public void setEnabled (final boolean enabled) {
        // Switches fades in one direction: the opposite fade is cancelled first so onDraw's checks
        // see only one running.
        mEnabled = enabled;
        if (isEnabled()) {
            mFadeOut.cancel();
            mFadeIn.start();
            // The first getTransformation call marks the fade as started and anchors it to the
            // current time; onDraw tests hasStarted to decide whether to animate.
            mFadeIn.getTransformation(System.currentTimeMillis(), mTransformation);
        } else {
            mFadeIn.cancel();
            mFadeOut.start();
            mFadeOut.getTransformation(System.currentTimeMillis(), mTransformation);
        }
        invalidate();
    }

    public boolean isInAmbiance () {
        return isAmbiance;
    }

    /**
     * Puts the pointer at a position given in degrees, then starts the looping rotation from there
     * unless it is already running, in which case only the pointer moves.
     */
    public void startAmbiance (int position, final int period) {
        isAmbiance = true;
        mPeriod = period;
        //Set the initial position of the start pointer
        mStartAngle = (float) Math.toRadians(position);
        mStartPointerPosition[0] = (float) (mColorWheelRadius * Math.cos(mStartAngle));
        mStartPointerPosition[1] = (float) (mColorWheelRadius * Math.sin(mStartAngle));
        mStartColor = calculateColor(mStartAngle);
        this.mStartPointerHaloPaint.setColor(mStartColor);
        invalidate();
        if (mColorPickerAnim != null && !mColorPickerAnim.isStarted() && !mColorPickerAnim.isRunning()) {
            //value to set the current time
            int dx = period / 360;
            // Seeks one degree past the given position, wrapping 359 to 0; e.g. position 90 gives
            // 9100 ms, about 90 degrees into the 0..359 range.
            long currentPlayTime = dx * (position == 359 ? 0 : position + 1);
            mColorPickerAnim.setDuration(mPeriod);
            // Each start adds a listener; stopAmbiance removes all of them before cancelling, so a
            // later start does not stack duplicates.
            mColorPickerAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate (ValueAnimator valueAnimator) {
                    final float old_angle = mStartAngle;
                    mStartAngle = (float) Math.toRadians((int) valueAnimator.getAnimatedValue());
                    // Integer degrees repeat across frames; skipping equal angles avoids redundant
                    // recomputation and redraws.
                    if (old_angle == mStartAngle) //angle unchanged, nothing to redraw
                    {
                        return;
                    }
                    mStartPointerPosition[0] = (float) (mColorWheelRadius * Math.cos(mStartAngle));
                    mStartPointerPosition[1] = (float) (mColorWheelRadius * Math.sin(mStartAngle));
                    mStartColor = calculateColor(mStartAngle);
                    mStartPointerHaloPaint.setColor(mStartColor);
                    invalidate();
                }
            });
            mColorPickerAnim.start();
            // Seeking must follow start so the running loop jumps to the current position instead
            // of sweeping from 0.
            mColorPickerAnim.setCurrentPlayTime(currentPlayTime);
        }

    }

    /**
     * Animates the pointer in whole degrees from the old hue to the new one over 300 ms, reusing
     * the ambiance update logic.
     */
    private void startPartialAmbiance (int oldPosition, final int position, boolean is_ambiance_mode) {
        // Resetting the angle first means the first frame starts from the old position rather than
        // the target.
        mStartAngle = (float) Math.toRadians(oldPosition);
        mPickupAnimation = ValueAnimator.ofInt(oldPosition, position);
        mPickupAnimation.setInterpolator(new LinearInterpolator());
        mPickupAnimation.setDuration(300);
        mPickupAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate (ValueAnimator valueAnimator) {
                final float old_angle = mStartAngle;
                mStartAngle = (float) Math.toRadians((int) valueAnimator.getAnimatedValue());
                if (old_angle == mStartAngle) //angle unchanged, nothing to redraw
                {
                    return;
                }
                mStartPointerPosition[0] = (float) (mColorWheelRadius * Math.cos(mStartAngle));
                mStartPointerPosition[1] = (float) (mColorWheelRadius * Math.sin(mStartAngle));
                mStartColor = calculateColor(mStartAngle);
                mStartPointerHaloPaint.setColor(mStartColor);
                invalidate();
            }
        });
        mPickupAnimation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart (Animator animator) {

            }

            @Override public void onAnimationEnd (Animator animator) {
                // Clearing the field lets stopAmbiance see that no pickup is pending.
                mPickupAnimation = null;
                if (is_ambiance_mode) {
                    // Resumes rotation from wherever the pickup landed, with the period saved by
                    // the last startAmbiance.
                    startAmbiance(ColorUtils.getHueFromIntColor(mStartColor), mPeriod);
                } else {
                    float[] hsv = new float[3];
                    Color.colorToHSV(mStartColor, hsv);
                    if (onColorChangedListener != null) {
                        // The listener gets the landed hue as whole degrees.
                        onColorChangedListener.onLastColor((int) hsv[0]);
                    }
                }
            }

            @Override public void onAnimationCancel (Animator animator) {

            }

            @Override public void onAnimationRepeat (Animator animator) {

            }
        });
        mPickupAnimation.start();

    }

    /**
     * Returns early when neither rotation nor pickup is active. Cancelling the pickup also makes
     * ValueAnimator call its onAnimationEnd, which clears mPickupAnimation and may report or
     * resume based on the flag captured when the pickup started.
     */
    public void stopAmbiance () {
        if (!isAmbiance && mPickupAnimation == null) {
            return;
        }
        if (mPickupAnimation != null) {
            mPickupAnimation.cancel();
        }
        // The last hue is reported only when the looping rotation was actually running, before its
        // listeners are removed.
        if (mColorPickerAnim != null && (mColorPickerAnim.isRunning() || mColorPickerAnim.isStarted()))
        {
            float[] hsv = new float[3];
            Color.colorToHSV(mStartColor, hsv);
            if (onColorChangedListener != null) {
                onColorChangedListener.onLastColor((int) hsv[0]);
            }
            mColorPickerAnim.removeAllUpdateListeners();
            mColorPickerAnim.cancel();
        }
        // The flag is cleared last, after the animators are stopped.
        isAmbiance = false;
    }
}
