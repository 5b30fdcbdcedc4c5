/*
 * Resolves the app label and the screen titles from resources; getActivityName turns an index into
 * a class name, then finds a string resource by that name.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;

/**
 * Facts about the app the screens look up once: its label and the titles of its screens.
 */
public class AppInfo {
    /** The resource id of the app's label. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the label id getLabelId gave. */
    public static String getAppName(Context context, int labelId) {
        return context.getString(labelId);
    }

    /** The title (<Class>_activity_title) of the screen at that index of activity_000_classes. */
    public static String getActivityName(Context context, int parentIndex) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[parentIndex];
        // Example: class name "Audio503476" looks up Audio503476_activity_title; a missing name
        // gives id 0, and getString then throws.
        return context.getString(context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName()));
    }
}
