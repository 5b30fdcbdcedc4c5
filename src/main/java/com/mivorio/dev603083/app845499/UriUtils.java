/*
 * Static checks on the link's scheme alone, compared case-sensitively; every method expects a
 * non-null Uri.
 */
package com.mivorio.dev603083.app845499;

import android.net.Uri;

/**
 * Tests and texts for the links the web screens dispatch.
 */
public class UriUtils {
    /** True for the app's own scheme, whose links always go to another app. */
    public static boolean isExternalAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** Readable text of a link for the failed_to_open_url toast. */
    public static String getDisplayString(Uri uri) {
        // Returns the whole link, scheme included.
        return uri.toString();
    }

    public static String formatForDisplay(String text) {
        return text;
    }

    /** When links are opened outside, true for those the web view keeps: the local pages. */
    public static boolean shouldStayInWebView(Uri uri) {
        // Only file: links qualify; http, https and content links do not.
        return "file".equals(uri.getScheme());
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        // Everything after "tel:", e.g. tel:123 gives "123".
        return uri.getSchemeSpecificPart();
    }
}
