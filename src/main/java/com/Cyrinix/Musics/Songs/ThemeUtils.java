package com.Cyrinix.Musics.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from the theme and derives the colours that stand out against them.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource (such as a style) that a theme attribute names, 0 when the theme has none.
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    // The colour a theme attribute holds, 0 when the theme has none.
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // The primary colour of the given theme style.
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{ R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // Black on a light colour, white on a dark one.
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
            + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    // A dimmed form of color on the background: halfway between the two.
    static int getContrastColor(int background, int color) {
        return Color.rgb((Color.red(background) + Color.red(color)) / 2,
            (Color.green(background) + Color.green(color)) / 2,
            (Color.blue(background) + Color.blue(color)) / 2);
    }
}
