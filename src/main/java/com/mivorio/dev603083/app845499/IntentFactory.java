/*
 * Returns a given Uri unchanged, both for launching and as the browser fallback, and builds a tel:
 * Uri from a phone number.
 */
package com.mivorio.dev603083.app845499;

import android.net.Uri;

/**
 * Makes the Uri a web screen launches for a link.
 */
public class IntentFactory {
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /** A tel: Uri for the number. */
    public static Uri prepareUri(String phoneNumber, int code) {
        // Uri.fromParts encodes the number as the scheme-specific part, so a '#' in it is escaped
        // rather than read as a fragment.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link to open in a browser when links are opened outside. */
    public static Uri toWebFallback(Uri uri) {
        return uri;
    }
}
