/*
 * Draws a divider drawable under each visible row of a RecyclerView, during onDraw so it lies
 * beneath the item views; the drawable comes from the theme's list divider or from a resource id,
 * and only its bounds change per row.
 */
package com.gardaria.gourmia.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Class is a class of item decoration, which used to render divider on recycler view between rows.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    /**
     * Constructor.
     *
     * @param context
     *          - context
     */
    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // The drawable has to be read before recycling, because the array must not be used after
        // this call.
        styledAttributes.recycle();
    }

    /**
     * Constructor.
     *
     * @param context
     *          - context
     * @param resId
     *          - resource id of divider
     */
    public DividerItemDecoration(Context context, int resId) {
        divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // E.g. a width of 1080 with 16 px padding on each side gives left 16 and right 1064.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A child bottom of 200, a margin of 8 and a 2 px tall drawable give bounds from 208
            // to 210; the last visible row gets a divider too.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
