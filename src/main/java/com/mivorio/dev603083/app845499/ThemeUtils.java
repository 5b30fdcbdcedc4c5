/*
 * Each helper reads the theme of the context it is given, so a caller passes a context from
 * createThemedContext to read a theme other than the activity's.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours the screens take from their themes.
 */
public class ThemeUtils {
    /** The resource the theme attribute points to (e.g. the toolbar's theme), 0 if none. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved (true), so the id returned is the final resource and not an
        // intermediate attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the colour of active controls on the toolbar. */
    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** activeColor dimmed by the theme's disabled alpha: the colour of inactive controls. */
    public static int getAlternateColor(Context themed, int activeColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Keeps the RGB bits and scales only the alpha: 0xFFFFFFFF with a disabled alpha of 0.5
        // gives round(127.5) = 128, that is 0x80FFFFFF; a theme without disabledAlpha uses 0.5.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }

    /** The colour value of a theme attribute such as colorPrimary, 0 if none. */
    public static int getColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Each TypedArray is recycled right after its single read.
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
