package com.gardaria.gourmia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;

public class VectorDrawableUtils {

    public static Drawable getDrawable(Context context, @DrawableRes int drawableResId) {
        return AppCompatResources.getDrawable(context, drawableResId);
    }
}
