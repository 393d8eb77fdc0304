package com.SymeVo.healty.uswa99dev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and works out colours that read well on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /** The android:background colour of a style. */
    public static int getBackgroundColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.background});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The primary colour halfway faded into the background: for controls that are off. */
    public static int getSecondaryColor(int background, int primary) {
        return Color.rgb((Color.red(background) + Color.red(primary)) / 2,
                (Color.green(background) + Color.green(primary)) / 2,
                (Color.blue(background) + Color.blue(primary)) / 2);
    }
}
