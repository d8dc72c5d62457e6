/*
 * Converts between a hue in degrees and a packed color int through the platform HSV routines.
 */
package com.gardaria.gourmia.utils;

import android.graphics.Color;

/**
 * Class includes methods for converting different colors types.
 */
public class ColorUtils {

    public static int getIntColorFromHue(int hue) {
        return Color.HSVToColor(new float[]{hue, 1.0f, 1.0f});
    }

    public static int getHueFromIntColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The cast truncates, so 120.7 becomes 120.
        return (int)hsv[0];
    }
}
